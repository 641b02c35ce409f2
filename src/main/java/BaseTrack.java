/**
 * Subclasses read their keys first, then apply them to target.
 */
abstract class BaseTrack extends EntityFactory {
    // Host node
    SceneNode target = null;  // Track node

    // Loads keys
    abstract boolean read(ByteReader in, ResourceLoader art);

    // Applies keys
    abstract void apply(EventRouter router);  // Dispatch target
}
