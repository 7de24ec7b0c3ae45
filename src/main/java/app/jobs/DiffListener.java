/*
 * Callbacks for inserted text, deleted text and an updated score and percentage.
 */
package app.jobs;

public interface DiffListener {

  void onInserted(String text);

  void onDeleted(String text);

  void onRangeChanged(double score, double percentage);
}
