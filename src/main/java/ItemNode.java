/**
 * Singly linked node pairing an int value with a Timeline item.
 */
class ItemNode {
    int value;
    Timeline item;
    ItemNode next = null;
}
