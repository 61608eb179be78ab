/*
 * Tests evaluateState: the row with the latest time not after the key decides, 1 for on and 0 for
 * off in any letter case, and -1 when no row qualifies; "19:00" against 18:00 OFF and 08:00 on
 * gives 0, "07:00" gives -1.
 */
package bg.alvotro.AlvotroManager294.Main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScheduleEvaluatorTest {

   @Test
   public void lastRowNotAfterTheKeyDecides() {
      String[][] schedule = {{"18:00", "OFF"}, {"08:00", "on"}};
      assertEquals(-1, new ScheduleEvaluator().evaluateState(schedule, "07:00"));
      assertEquals(1, new ScheduleEvaluator().evaluateState(schedule, "08:00"));
      assertEquals(0, new ScheduleEvaluator().evaluateState(schedule, "19:00"));
   }

   @Test
   public void aSecondCallForgetsTheFirstSchedule() {
      // One evaluator reused: the second call answers from its own schedule alone.
      ScheduleEvaluator evaluator = new ScheduleEvaluator();
      assertEquals(1, evaluator.evaluateState(new String[][]{{"10:00", "ON"}}, "12:00"));
      assertEquals(0, evaluator.evaluateState(new String[][]{{"08:00", "OFF"}}, "12:00"));
   }
}
