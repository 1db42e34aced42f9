import java.util.TimerTask;

class ThiefTask extends TimerTask {
   ThiefMIDlet midlet;
   int tickCount;

   ThiefTask(ThiefMIDlet midlet) {
      this.midlet = midlet;
   }

   public void run() {
      try {
         // Counted before update, so a tick whose update throws is still counted.
         ++this.tickCount;
         this.midlet.update();
         // updateProgress leaves paint locked; only the tick unlocks it, before serviceRepaints.
         ThiefMIDlet.paintLocked = false;
         ThiefMIDlet.thief.processKeys();
         ThiefMIDlet.thief.serviceRepaints();
      } catch (Throwable t) {
         // An exception escaping run() would end the Timer thread.
      }
   }
}
