/**
 * Receives an integer; EventRouter.notifyCallback passes its argument to onValue.
 */
public interface ValueCallback {
   void onValue(int value);
}
