/**
 * Base class for widgets that expose a text value
 */
abstract class Label
{
  /**
   * GameCanvas that owns this widget
   */
  GameCanvas owner = null;

  public Label()
  {
  }

  /**
   * Subclasses override this; the base returns an empty string.
   */
  public String getText()
  {
    return "";
  }
}
