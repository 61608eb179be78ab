/*
 * Orders schedule entries by key with case-sensitive String.compareTo, character by character, so
 * "9:00" sorts after "10:00".
 */
package bg.alvotro.AlvotroManager294.Main;

import java.util.Comparator;

final class ByKeyComparator implements Comparator {

   ByKeyComparator(ScheduleEvaluator evaluator) {
   }

   @Override
   public final int compare(Object left, Object right) {
      TimedEntry first = (TimedEntry)left;
      TimedEntry second = (TimedEntry)right;
      return first.key.compareTo(second.key);
   }
}
