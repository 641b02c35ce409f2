public class EmptyNode extends SceneNode
{
    EmptyNode( SceneNode parent_ )
    {
        // Fills the parent's whole area and is attached to the parent on creation.
        super( new Rect( 0, 0, parent_.area.width, parent_.area.height ) );
        parent_.appendChild( this );
    }

    void renderSelf( Graphics2 g )
    {
    }

    void activate( boolean state_ )
    {
    }

    void deactivate()
    {
    }
}
