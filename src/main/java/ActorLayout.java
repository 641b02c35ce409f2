/**
 * Applying it marks target as consumable and copies this action's itemId onto target.
 */
class ActorLayout extends UseItemAction {
	void apply(EventRouter router) {
		target.consumable = 1;
		target.itemId = itemId;
	}
}
