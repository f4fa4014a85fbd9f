/*
 * Drains the task list shared with TaskQueue head first and always reports completion through
 * finishRunning, even when a task throws.
 */
package com.alipay.apmobilesecuritysdk.storage;

final class QueueRunner implements Runnable {
   final TaskQueue queue;

   QueueRunner(TaskQueue queue) {
      this.queue = queue;
   }

   @Override
   public final void run() {
      try {
         android.os.Process.setThreadPriority(0);

         while(!this.queue.tasks.isEmpty()) {
            Runnable runnable = (Runnable)this.queue.tasks.get(0);
            // Removing before running lets tasks added during a run still be picked up. An
            // exception ends the loop and leaves any remaining tasks queued.
            this.queue.tasks.remove(0);
            if(runnable != null) {
               runnable.run();
            }
         }
      } catch (Exception e) {
      } finally {
         this.queue.finishRunning();
      }

   }
}
