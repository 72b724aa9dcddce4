/*
 * Adapts a Runnable into a TimerTask so that a Timer can schedule it.
 */
import java.util.TimerTask;

class RunnableTimerTask extends TimerTask {
    protected Runnable runnable;
    
    public RunnableTimerTask(Runnable target) {
      this.runnable = target;
    }
    
    public final void run() {
      this.runnable.run();
    }
  }
