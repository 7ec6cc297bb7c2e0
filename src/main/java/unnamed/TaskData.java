/*
 * Plain data holder for a task's title, steps, transitions and hints.
 */
package unnamed;

public final class TaskData {
   public String title;
   public EntryData[] steps;
   public ItemData[] transitions;
   public StringPair[] hints;
}
