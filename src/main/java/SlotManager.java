/**
 * Keeps a static array of NodeList slots created by setSlotCount, which has to run before sending,
 * routing or rendering because slots starts null. sendToSlot, routeToSlot and sendInputToSlot
 * clamp an index at or above slotCount to the last slot, while getSlot returns null and updateSlot
 * does nothing for such an index.
 */
public class SlotManager {
   static NodeList[] slots = null;
   static int slotCount = 0;

   static void sendToSlot(int slot, Command command) {
      if (slot >= slotCount) {
         // With 8 slots, slot 12 becomes 7.
         slot = slotCount - 1;
      }

      slots[slot].addExtra(command);
   }

   static void routeToSlot(Entity entity, int slot, boolean append) {
      if (slot >= slotCount) {
         slot = slotCount - 1;
      }

      if (append) {
         slots[slot].append(entity);
      } else {
         slots[slot].prepend(entity);
      }

   }

   static void setSlotCount(int count) {
      slotCount = count;
      slots = new NodeList[slotCount];

      for (int i = 0; i < count; ++i) {
         slots[i] = new NodeList();
      }

      // Fresh lists get one update with zero delta.
      updateAll(0.0F);
   }

   static void tickAll() {
      for (int i = 0; i < slotCount; ++i) {
         slots[i].clear();
      }

   }

   static void updateAll(float delta) {
      for (int i = 0; i < slotCount; ++i) {
         slots[i].update(delta);
      }

   }

   static NodeList getSlot(int index) {
      return index < slotCount ? slots[index] : null;
   }

   static void updateSlot(float delta, int slot) {
      if (slot < slotCount) {
         slots[slot].update(delta);
      }

   }

   static void sendInputToSlot(Graphics2 graphics, int slot) {
      if (slot >= slotCount) {
         slot = slotCount - 1;
      }

      slots[slot].render(graphics);
   }
}
