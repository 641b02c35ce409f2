/**
 * Routes events for a ResourceLoader: notifyCallback passes an integer to the callback,
 * dispatchEvent draws the owner's group at an index with this router, and relay schedules a
 * timeline on the target through schedule when forward is true, else through scheduleRelative. A
 * null callback, target or group makes the matching call a no-op.
 */
class EventRouter {
   ValueCallback callback = null;
   TimerQueue target = null;
   ResourceLoader owner;

   EventRouter(ResourceLoader owner) {
      this.owner = owner;
   }

   void setTarget(TimerQueue target) {
      this.target = target;
   }

   void setCallback(ValueCallback callback) {
      this.callback = callback;
   }

   void notifyCallback(int value) {
      if (callback != null) {
         callback.onValue(value);
      }

   }

   void dispatchEvent(int index) {
      ElementGroup group = this.owner.getGroup(index);
      if (group != null) {
         group.draw(this);
      }

   }

   void relay(Timeline timeline, boolean forward) {
      if (this.target != null) {
         if (forward) {
            this.target.schedule(timeline);
         } else {
            this.target.scheduleRelative(timeline);
         }
      }

   }
}
