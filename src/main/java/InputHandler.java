/*
 * Collects AWT keyboard and mouse events into state that is read by polling. Key presses set bits
 * in keyMask and are written to a fixed ring buffer, and releases clear those bits. Mouse presses
 * and releases update mouseButtons, store the offset and scaled position in lastPos, and push that
 * state onto NodePool. poll pops one queued entry per call, or falls back to lastPos and the
 * current buttons when the queue is empty. updateButtons derives the newly pressed bits (flags)
 * and the newly released bits (releasedButtons). enabled gates only the mouse handlers; key events
 * are recorded regardless.
 */
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class InputHandler implements KeyListener, MouseListener, MouseMotionListener
{
    // current keyboard state
    public int keyMask;
    // current and various versions of screen pos
    public Point mousePos;
    // current and various versions of mouse button states
    public int buttons, mouseButtons, flags, releasedButtons;
    // current event adjusted pos
    public Point lastPos, offset;
    // scale factor
    public float scaleX, scaleY;
    // keyboard buffer
    private int[] keyBuffer;
    // buffer size
    private int keyBufferSize;
    // key count
    private int keyCount;
    // key rd/wr indices
    private int keyReadIndex, keyWriteIndex;
    // whether event delivery enabled or disabled
    public volatile boolean enabled;
    // tag of the node a root scene looks for while nothing is under the mouse; -1 is none
    public int focusTag = -1;

    /**
     * key_buffer_size_ must be at least 1, because keyPressed writes a slot before it checks for
     * wrap-around.
     */
    public InputHandler(int key_buffer_size_)
    {
        keyMask = 0;
        mousePos = new Point( 0, 0 );
        buttons = mouseButtons = flags = releasedButtons = 0;
        lastPos = new Point( 0, 0 );
        offset = new Point( 0, 0 );
        scaleX = scaleY = 1.0f;
        keyBuffer = null;
        keyBufferSize = keyCount = keyReadIndex = keyWriteIndex = 0;
        enabled = true;
        keyBufferSize = key_buffer_size_;
        keyBuffer = new int[keyBufferSize];
    }

    // [ KEY LISTENER METHODS ]-------------------------------------------------
    public void keyPressed( KeyEvent evt_ )
    {
        int kc = evt_.getKeyCode();
        // keyMask bits: up 0x01, down 0x02, left 0x04, right 0x08, page up 0x40, page down 0x80,
        // shift 0x400; every key code, mapped or not, still goes into the buffer below.
        switch ( kc )
        {
            case KeyEvent.VK_PAGE_UP:
                keyMask |= 0x40;
                break;
            case KeyEvent.VK_PAGE_DOWN:
                keyMask |= 0x80;
                break;
            case KeyEvent.VK_DOWN:
                keyMask |= 0x02;
                break;
            case KeyEvent.VK_LEFT:
                keyMask |= 0x04;
                break;
            case KeyEvent.VK_RIGHT:
                keyMask |= 0x08;
                break;
            case KeyEvent.VK_SHIFT:
                keyMask |= 0x400;
                break;
            case KeyEvent.VK_UP:
                keyMask |= 0x01;
                break;
        }

        // The write index wraps at keyBufferSize, and keyCount stops at the size, so a full buffer
        // overwrites its oldest entries; with size 4 the fifth key lands in slot 0 and keyCount
        // stays 4.
        keyBuffer[keyWriteIndex++] = kc;
        if ( keyWriteIndex == keyBufferSize )
            keyWriteIndex = 0;
        if ( keyCount < keyBufferSize )
            keyCount++;
    }

    public void keyReleased( KeyEvent evt_ )
    {
        int kc = evt_.getKeyCode();
        switch ( kc )
        {
            case KeyEvent.VK_PAGE_UP:
                keyMask &= ~0x40;
                break;
            case KeyEvent.VK_PAGE_DOWN:
                keyMask &= ~0x80;
                break;
            case KeyEvent.VK_DOWN:
                keyMask &= ~0x02;
                break;
            case KeyEvent.VK_LEFT:
                keyMask &= ~0x04;
                break;
            case KeyEvent.VK_RIGHT:
                keyMask &= ~0x08;
                break;
            case KeyEvent.VK_SHIFT:
                keyMask &= ~0x400;
                break;
            case KeyEvent.VK_UP:
                keyMask &= ~0x01;
                break;
            case '=':
                keyMask &= ~0x200;
                break;
        }
    }

    public void keyTyped( KeyEvent evt_ )
    {
    }

    public void poll()
    {
        // updateButtons takes the popped entry's width as its raw button mask, so each queued
        // press or release shows up in its own poll.
        NodePool node = NodePool.pop();
        if ( node != null )
        {
            updateButtons( node.width );
            mousePos.x = node.x;
            mousePos.y = node.y;
        }
        else
        {
            // With an empty queue the current buttons are applied again, so the delta is 0 and
            // flags and releasedButtons drop to 0; an edge is reported for one poll only.
            mousePos.x = lastPos.x;
            mousePos.y = lastPos.y;
            updateButtons( this.buttons );
        }
    }

    // Updates button masks derived from the raw
    // button mask passed.
    void updateButtons( int raw_buttons_ )
    {
        int delta;
        int old_buttons = buttons;
        buttons = raw_buttons_;
        // Example: old 0x01, new 0x05 gives delta 0x04, so flags = 0x04 (button 3 just pressed)
        // and releasedButtons = 0.
        delta = old_buttons ^ buttons;
        flags = (delta & buttons);
        releasedButtons = (delta & ~buttons);
    }

    // [ MOUSE LISTENER METHODS	]------------------------------------------------
    public void mouseClicked( MouseEvent evt_ )
    {
    }

    public void mouseEntered( MouseEvent evt_ )
    {
    }

    public void mouseExited( MouseEvent evt_ )
    {
    }

    public void mousePressed( MouseEvent evt_ )
    {
        if ( !enabled )
            return;

        // Button 1 maps to 0x01, button 2 to 0x02 and button 3 to 0x04; starting from mouseButtons
        // keeps buttons that are already held.
        int btns = mouseButtons;

        int mod = evt_.getModifiers();
        if ( (mod & InputEvent.BUTTON1_MASK) != 0 && (btns & 0x01) == 0 )
            btns |= 0x01;
        if ( (mod & InputEvent.BUTTON3_MASK) != 0 && (btns & 0x04) == 0 )
            btns |= 0x04;
        if ( (mod & InputEvent.BUTTON2_MASK) != 0 && (btns & 0x02) == 0 )
            btns |= 0x02;

        mouseButtons = btns;

        // The event's own position is queued, offset and scaled as a move is.
        mouseMoved( evt_ );
        // Queues the new mask together with buttons as it stood at the last poll.
        NodePool.push( lastPos.x, lastPos.y, btns, buttons );
    }

    public void mouseReleased( MouseEvent evt_ )
    {
        if ( !enabled )
            return;

        int btns = mouseButtons;

        int mod = evt_.getModifiers();
        // Only the bits named in this event's modifiers are cleared, and the other held buttons
        // stay set.
        if ( (mod & InputEvent.BUTTON1_MASK) != 0 )
            btns &= ~0x01;
        if ( (mod & InputEvent.BUTTON3_MASK) != 0 )
            btns &= ~0x04;
        if ( (mod & InputEvent.BUTTON2_MASK) != 0 )
            btns &= ~0x02;

        mouseButtons = btns;

        mouseMoved( evt_ );
        NodePool.push( lastPos.x, lastPos.y, btns, buttons );
    }

    // [ MOUSE MOTION LISTENER METHODS	]--------------------------------------------
    public void mouseDragged( MouseEvent evt_ )
    {
        if ( !enabled )
            return;

        // store the offset and scaled event position
        lastPos = evt_.getPoint();
        // The offset is added before scaling: event (100, 50), offset (10, 0) and scale 0.5 give
        // (55, 25), and the int cast truncates.
        lastPos.x += offset.x;
        lastPos.y += offset.y;
        lastPos.x = (int) (lastPos.x * scaleX);
        lastPos.y = (int) (lastPos.y * scaleY);
    }

    /**
     * The press and release handlers call this for their position step; dragging does the same
     * work but pushes nothing, so drag positions reach mousePos only through poll's fallback.
     */
    public void mouseMoved( MouseEvent evt_ )
    {
        if ( !enabled )
            return;

        // store the offset and scaled event position
        lastPos = evt_.getPoint();
        lastPos.x += offset.x;
        lastPos.y += offset.y;
        lastPos.x = (int) (lastPos.x * scaleX);
        lastPos.y = (int) (lastPos.y * scaleY);
    }
}
