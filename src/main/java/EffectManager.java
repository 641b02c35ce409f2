//------------------
//- EffectManager -
//------------------
public class EffectManager
{
    /**
     * Head of the effect list, linked through nextActor; null means no effects.
     */
    private static Actor headEffect = null;
    /**
     * Head of the explosion list, linked through next; addNode pushes at the front, so render
     * draws the newest node first and older nodes over it.
     */
    private static Explosion headNode = null;

    static ClusterLayer pool = null;
    static Actor pendingEffect = null;

    // reset effect manager, free all resources & effects
    static void reset()
    {
        // clear sets pool to null, so it has to run before the new pool is made; the other order
        // would leave pool null.
        clear();
        pool = new ClusterLayer();
    }

    // clear working lists
    static void clear()
    {
        while ( headEffect != null )
        {
            // Each effect releases its slots before it is unlinked, and cutting nextActor leaves a
            // detached effect with no link back into the list.
            headEffect.releaseSlots();
            Actor tmpEffect = headEffect.nextActor;
            headEffect.nextActor = null;
            headEffect = tmpEffect;
        }

        while ( headNode != null )
        {
            Explosion tmpNode = headNode.next;
            headNode = null;
            headNode = tmpNode;
        }

        pool = null;
        pendingEffect = null;
    }

    // clear only pending nodes/effects
    static void clearPending()
    {
        // Does the same as clear except that pool is kept.
        pendingEffect = null;

        while ( headEffect != null )
        {
            headEffect.releaseSlots();
            Actor tmpEffect = headEffect.nextActor;
            headEffect.nextActor = null;
            headEffect = tmpEffect;
        }

        while ( headNode != null )
        {
            Explosion tmpNode = headNode.next;
            headNode = null;
            headNode = tmpNode;
        }
    }

    // update all effects and nodes
    static void update( float delta )
    {
        Actor effect = headEffect;
        while ( effect != null )
        {
            effect.updateSlots( delta );
            effect = effect.nextActor;
        }

        Explosion prev_node = null;
        Explosion node = headNode;
        while ( node != null )
        {
            // A node whose update returns false is unlinked in the same pass, and prev_node stays
            // where it is; for A→B→C with B finished, A.next becomes C and C is checked next with
            // A still as its predecessor.
            if ( !node.update( delta ) )
            {
                if ( prev_node != null )
                {
                    prev_node.next = node.next;
                    node = null;
                    node = prev_node.next;
                }
                else
                {
                    // Removing the head moves headNode forward, and prev_node stays null for the
                    // new head.
                    headNode = node.next;
                    node = null;
                    node = headNode;
                }
            }
            else
            {
                prev_node = node;
                node = node.next;
            }
        }
    }

    // render all effects' LOWER orderer slots
    static void renderUnder( Graphics2 g, float delta )
    {
        // Draws drawSelf for each effect; the overlays that render draws land above these only
        // when renderUnder runs first.
        Actor effect = headEffect;
        while ( effect != null )
        {
            effect.drawSelf( g );
            effect = effect.nextActor;
        }
    }

    // render all effect nodes and ALL of the effect HIGHER order slots
    static void render( Graphics2 g )
    {
        Actor effect = headEffect;
        while ( effect != null )
        {
            effect.drawOverlay( g );
            effect = effect.nextActor;
        }
        Explosion node = headNode;
        while ( node != null )
        {
            node.render( g );
            node = node.next;
        }
    }

    // add explosion node using passed parameters

    static void addNode( float x, float y, float ls, float se )
    {
        // ls becomes size and se becomes speed; the node is pushed at the list front in constant
        // time.
        Explosion node = new Explosion();
        node.posX = x;
        node.posY = y;
        node.speed = se;
        node.size = ls;
        node.next = headNode;
        headNode = node;
    }
}
