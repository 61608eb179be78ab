/*
 * Decides an on/off state from a table of key/value rows by finding the last row whose key is not
 * above a given key.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.util.ArrayList;
import java.util.Collections;

public final class ScheduleEvaluator {

   private ArrayList entries = new ArrayList();


   /**
    * Rows are {key, value}, sorted by key as strings: returns -1 when the given key precedes every
    * row, else 1 if the last row not above it reads "ON" in any case, else 0.
    * {{"08:00","ON"},{"18:00","OFF"}} gives 1 for "12:00", 0 for "19:00", -1 for "07:00".
    */
   public final int evaluateState(String[][] schedule, String key) {
      this.entries.clear();
      for(int index = 0; index < schedule.length; ++index) {
         TimedEntry entry = new TimedEntry(this);
         entry.value = schedule[index][1];
         entry.key = schedule[index][0];
         this.entries.add(entry);
      }

      Collections.sort(this.entries, new ByKeyComparator(this));
      if(((TimedEntry)this.entries.get(0)).key.compareTo(key) > 0) {
         return -1;
      } else {
         String state = "";

         for(int index = 0; index < this.entries.size(); ++index) {
            if (((TimedEntry)this.entries.get(index)).key.compareTo(key) <= 0) {
               state = ((TimedEntry) this.entries.get(index)).value;
            }
         }

         return state.equalsIgnoreCase("ON")?1:0;
      }
   }
}
