/*
 * One schedule row: a key to sort by and a value read as ON or not.
 */
package bg.alvotro.AlvotroManager294.Main;

public final class TimedEntry {

   String key;
   String value;


   public TimedEntry(ScheduleEvaluator evaluator) {
   }
}
