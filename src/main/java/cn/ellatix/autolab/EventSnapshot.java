/*
 * Keeps the latest page text for one package and window, so a later event from the same window
 * that carries no text can still recover it. take always returns a copy, and returns an empty list
 * for any other package or window.
 */
package cn.ellatix.autolab;

import java.util.ArrayList;
import java.util.List;

public final class EventSnapshot {
  private String pkg = "";
  private int window = -1;
  private int nodes = 0;
  private List<String> text = new ArrayList<>();

  public void offer(String packageName, int windowId, List<String> pageText, int nodeCount) {
    // Empty text for the same package and window never overwrites what is held. A change of
    // package or window always replaces it, even with empty text.
    if (!packageName.equals(pkg) || windowId != window || !pageText.isEmpty()) {
      pkg = packageName; window = windowId; text = new ArrayList<>(pageText); nodes = nodeCount;
    }
  }
  public List<String> take(String packageName, int windowId) {
    return packageName.equals(pkg) && windowId == window
        ? new ArrayList<>(text) : new ArrayList<String>();
  }
  public int nodes() { return nodes; }
  public void clear() { pkg = ""; window = -1; text.clear(); nodes = 0; }
}
