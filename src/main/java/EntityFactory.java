/**
 * Turns a numeric type code into a reader object that implements read, which pulls its data from a
 * ByteReader, and apply, which hands the result to an EventRouter. destroyTree resets item fields
 * over a whole scene tree.
 */
public abstract class EntityFactory
{
    abstract boolean read(ByteReader is, ResourceLoader rl);
    abstract void apply(EventRouter router);
    
    static EntityFactory create(short type)
    {
        switch (type)
        {
            case 1:
                return new SpriteRef();
            case 2:
                return new ModelReader();
            case 3:
                return new ColoredItem();
            case 4:
                return new BinaryAsset();
            case 5:
                return new UseItemAction();
            case 6:
                return new BooleanProperty();
            case 7:
                return new ActorLayout();
            case 8:
                return new DataLoader();
            case 4096:
                return new FlagRef();
            case 4097:
                return new ShortProperty();
            case 8192:
                return new ShortReader();
            default:
                // Unknown codes yield null, so callers must check the result before calling read.
                return null;
        }
    }

    static void destroyTree(SceneNode node)
    {
        for (SceneNode child = node.firstChild; child != null; child = child.nextSibling)
        {
            // Recurses depth first, so children are reset before their parent; the nodes stay
            // linked.
            destroyTree(child);
        }
        node.itemId = -1;
        node.consumable = 0;
    }
}
