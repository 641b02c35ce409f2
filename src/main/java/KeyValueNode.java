/**
 * A singly linked key/value pair; key and value start as empty strings and next as null.
 */
class KeyValueNode {
  String key = "";
  String value = "";
  KeyValueNode next = null;
  KeyValueNode() {

  }



}
