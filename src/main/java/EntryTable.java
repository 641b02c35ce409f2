/*
 * Builds a tree of scene nodes from a binary stream and looks nodes up by position or by tag.
 * readEntries reads a short count and then that many top-level elements through readElement.
 * readElement reads a fixed header (tag, rectangle, type byte), then a body that depends on the
 * type, resolving image, region and font ids through the ResourceLoader's tables, and then reads
 * the node's children by recursion. Any IOException or unknown type makes readElement return null,
 * which unwinds the whole recursion and makes readEntries return false. getEntry only has data to
 * search after readEntries has filled entries.
 */
import java.awt.Color;
import java.io.IOException;

class EntryTable {
    /**
     * Number of top-level entries as read from the stream; getEntry also uses it as the bound for
     * direct indexing.
     */
    short count;
    /**
     * Stays null until readEntries reads a positive count.
     */
    SceneNode[] entries = null;

    EntryTable() {
        count = 0;
    }

    /**
     * Returns true only when every top-level element and all of its descendants decode. On the
     * first failure it returns false, with count already set and the remaining slots left null.
     */
    boolean readEntries(ByteReader bytereader, ResourceLoader r) {
        try {
            count = bytereader.readShort();
            // A zero or negative count leaves entries null; the loop below then runs no
            // iterations, so the call still returns true.
            if (count > 0) {
                entries = new SceneNode[count];
            }

            for (short i = 0; i < count; i++) {
                if (null == (entries[(int) i] = readElement(bytereader, r))) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * An index inside 0..count-1 selects a top-level entry directly. Any other value is cast to
     * short and treated as a tag: each top-level entry's findByTag is tried in order and the first
     * match wins. For example, with count 3, getEntry(2) returns entries[2] while getEntry(40)
     * searches for tag 40, so a node whose tag is below count is never reached through the tag
     * search.
     */
    SceneNode getEntry(int index) {
        if (index >= 0 && index < count) {
            return entries[index];
        }
        for (int i = 0; i < count; i++) {
            SceneNode resultelem = entries[i].findByTag((short) index);
            if (resultelem != null) {
                return resultelem;
            }
        }
        return null;
    }

    /**
     * Reads one element and its whole subtree in stream order: a short tag, four shorts for the
     * rectangle corners, a type byte, the body for that type, then a short child count followed by
     * each child encoded the same way. Returns null on any IOException, including the ones thrown
     * here for a negative string length or an unknown type, so the caller gets either a complete
     * subtree or null.
     */
    private SceneNode readElement(ByteReader reader, ResourceLoader r) {
        try {
            SceneNode sceneNode;
            short elem_tag;
            short rect_x1;
            short rect_y1;
            short rect_x2;
            short rect_y2;
            elem_tag = reader.readShort();
            rect_x1 = reader.readShort();
            rect_y1 = reader.readShort();
            rect_x2 = reader.readShort();
            rect_y2 = reader.readShort();
            Rect area = new Rect(rect_x1, rect_y1, rect_x2, rect_y2);
            // The low nibble selects the element kind, 0 to 9, and anything else is rejected
            // below. Bits 0x80, 0x40 and 0x20 are flag bits that are applied after the body has
            // been read.
            byte elemtype = reader.readByte();
            if ((elemtype & 0xF) == 1) {
                short image_id = reader.readShort();
                short region_id = reader.readShort();
                sceneNode = new ImageNode(area, r.images.get(image_id), r.regions.get(region_id));
            } else if ((elemtype & 0xF) == 2) {
                // The colour is stored as alpha, red, green, blue, one byte each.
                byte alpha = reader.readByte();
                byte red = reader.readByte();
                byte green = reader.readByte();
                byte blue = reader.readByte();
                // Masking with 255 turns each signed byte into the 0-255 range that Color expects;
                // alpha is kept as the raw signed byte.
                FilledRect rectangle = new FilledRect(area, new Color(red & 255, green & 255, blue & 255));
                rectangle.fillAlpha = alpha;
                sceneNode = rectangle;
            } else
                // Text Element
                if ((elemtype & 0xF) == 3) {
                    // A negative length is a damaged stream, read as the IOException it is.
                    short stringLength = reader.readShort();
                    if (stringLength < 0) throw new IOException();
                    // One extra slot holds a 0 terminator, so a length of 0 yields the single-byte
                    // array {0}.
                    byte chars[] = new byte[stringLength + 1];
                    byte val_xor_mask = 53;
                    for (int i = 0; i < stringLength; i++) {
                        // Each byte is stored relative to the previously decoded byte and its position
                        byte raw = reader.readByte();
                        // For example, raw bytes 10 then 5 decode as 10 + 53 - 0 = 63 and then 5 +
                        // 63 - 1 = 67, with each sum wrapping to a signed byte.
                        chars[i] = (byte) (raw + val_xor_mask - i);
                        val_xor_mask = chars[i];
                    }
                    chars[stringLength] = 0;
                    // Get font and other things about the text element
                    short fontindex = reader.readShort();
                    short textFlags = reader.readShort();
                    float textscale = reader.readFloat();
                    // Any scale other than exactly 1.0 turns on bit 0x10, which TextElement treats
                    // as scaled text.
                    if (textscale != 1.0F) {
                        textFlags |= 0x10;
                    }
                    // A nonzero byte means an amplitude byte and a period short follow and the
                    // text becomes an Oscillator. Otherwise no further body bytes come before the
                    // child count.
                    if (reader.readByte() != 0) {
                        // The amplitude byte is sign-extended, so stored values above 127 become
                        // negative.
                        short amplitude = (short) reader.readByte();
                        short period = reader.readShort();
                        Oscillator osc = new Oscillator(area, r.fonts.get(fontindex), null);
                        osc.amplitude = amplitude;
                        osc.period = period;
                        osc.textFlags = textFlags;
                        osc.scale = textscale;
                        osc.setText(chars);
                        sceneNode = osc;
                    } else {
                        // The String constructor given null skips setText, so the textFlags set
                        // below are in place before setText(chars) runs. When 0x10 is set, setText
                        // replaces scale with maxScale (1.0 here) and then shrinks it to fit, so
                        // the scale read from the stream only survives when it equals 1.0.
                        TextElement textelement = new TextElement(area, r.fonts.get(fontindex), (String) null);
                        textelement.scale = textscale;
                        textelement.textFlags = textFlags;
                        textelement.setText(chars);
                        sceneNode = textelement;
                    }
                } else // Button
                    if ((elemtype & 0xF) == 4) {
                        // Six image ids follow in fixed order: primary, secondary, pressed,
                        // pressed alternate, disabled, disabled alternate. No regions are read for
                        // this kind.
                        short primary_image_id = reader.readShort();
                        short secondary_image_id = reader.readShort();
                        short pressed_image_id = reader.readShort();
                        short pressed_image_alt_id = reader.readShort();
                        short disabled_image_id = reader.readShort();
                        short disabled_image_alt_id = reader.readShort();
                        Button b = new Button(area);
                        b.primaryImage = r.images.get(primary_image_id);
                        b.secondaryImage = r.images.get(secondary_image_id);
                        b.pressedImage = r.images.get(pressed_image_id);
                        b.pressedAltImage = r.images.get(pressed_image_alt_id);
                        b.disabledImage = r.images.get(disabled_image_id);
                        b.disabledAltImage = r.images.get(disabled_image_alt_id);
                        sceneNode = b;
                    } else // Layout Node Element
                        if ((elemtype & 0xF) == 5) {
                            // Layout nodes carry no body bytes.
                            sceneNode = new LayoutNode(area);
                        } else // Outline Element
                            if ((elemtype & 0xF) == 6) {
                                // The body is alpha, edge width, corner size, one ignored byte,
                                // then red, green and blue. The constructor takes corner size
                                // before edge width, the reverse of the stream order.
                                byte alpha = reader.readByte();
                                byte edgeWidth = reader.readByte();
                                byte cornerSize = reader.readByte();
                                reader.readByte(); // Filler
                                byte red = reader.readByte(); // Color bytes
                                byte green = reader.readByte();
                                byte blue = reader.readByte();
                                sceneNode = new OutlineShape(area, alpha, cornerSize, edgeWidth, new Color(red & 255, green & 255, blue & 255));
                            } else // Button
                                if ((elemtype & 0xF) == 7) {
                                    // Twelve shorts in four groups of image, alternate image and
                                    // region, for the primary, pressed, disabled and selected
                                    // states.
                                    short primary_image_id = reader.readShort();
                                    short secondary_image_id = reader.readShort();
                                    short primary_region_id = reader.readShort();
                                    short pressed_image_id = reader.readShort();
                                    short pressed_image_alt_id = reader.readShort();
                                    short pressed_region_id = reader.readShort();
                                    short disabled_image_id = reader.readShort();
                                    short disabled_image_alt_id = reader.readShort();
                                    short disabled_region_id = reader.readShort();
                                    short selected_image_id = reader.readShort();
                                    short selected_image_alt_id = reader.readShort();
                                    short selected_region_id = reader.readShort();
                                    Button b = new Button(area);
                                    b.primaryImage = r.images.get(primary_image_id);
                                    b.secondaryImage = r.images.get(secondary_image_id);
                                    b.primaryRect = r.regions.get(primary_region_id);
                                    b.pressedImage = r.images.get(pressed_image_id);
                                    b.pressedAltImage = r.images.get(pressed_image_alt_id);
                                    b.pressedRect = r.regions.get(pressed_region_id);
                                    b.disabledImage = r.images.get(disabled_image_id);
                                    b.disabledAltImage = r.images.get(disabled_image_alt_id);
                                    b.disabledRect = r.regions.get(disabled_region_id);
                                    b.selectedImage = r.images.get(selected_image_id);
                                    b.selectedAltImage = r.images.get(selected_image_alt_id);
                                    b.selectedRect = r.regions.get(selected_region_id);
                                    // Without a selected image, the selected state falls back to
                                    // the primary and secondary images, while selectedRect keeps
                                    // whatever the region lookup returned.
                                    if (b.selectedImage == null) {
                                        b.selectedImage = b.primaryImage;
                                        b.selectedAltImage = b.secondaryImage;
                                    }
                                    sceneNode = b;
                                } else // Tiled Image Element
                                    if ((elemtype & 0xF) == 8) {
                                        short image_id = reader.readShort();
                                        short region_id = reader.readShort();
                                        ImageNode imagenode = new ImageNode(area, r.images.get(image_id), r.regions.get(region_id));
                                        // Bits 8 and 16 of tileFlags decide whether a float X
                                        // scale and a float Y scale follow, so the length of this
                                        // element in the stream depends on them. An absent scale
                                        // keeps the ImageNode's own value.
                                        imagenode.tileFlags = reader.readShort();
                                        if ((imagenode.tileFlags & 8) != 0) {
                                            imagenode.tileScaleX = reader.readFloat();
                                        }
                                        if ((imagenode.tileFlags & 16) != 0) {
                                            imagenode.tileScaleY = reader.readFloat();
                                        }
                                        sceneNode = imagenode;
                                    } else // Another Text Element type
                                        if ((elemtype & 0xF) == 9) {
                                            // Same layout as the encoded text kind, except that
                                            // the characters are stored as plain bytes and an
                                            // optional four-byte block may follow the scale.
                                            short stringLength = reader.readShort();
                                            if (stringLength < 0) throw new IOException();
                                            byte chars[] = new byte[stringLength + 1];
                                            for (int i = 0; i < stringLength; i++) {
                                                chars[i] = reader.readByte();
                                            }
                                            chars[stringLength] = 0;
                                            short fontindex = reader.readShort();
                                            short textFlags = reader.readShort();
                                            float textscale = reader.readFloat();
                                            if (textscale != 1.0F) {
                                                textFlags |= 0x10;
                                            }
                                            // With bit 0x20 set, four colour bytes are present and
                                            // must be consumed to keep the stream aligned,
                                            // although their values are discarded.
                                            if ((textFlags & 0x20) != 0) {
                                                reader.readByte();
                                                reader.readByte();
                                                reader.readByte();
                                                reader.readByte();
                                            }
                                            if (reader.readByte() != 0) {
                                                short amplitude = (short) reader.readByte();
                                                short period = reader.readShort();
                                                Oscillator osc = new Oscillator(area, r.fonts.get(fontindex), null);
                                                osc.amplitude = amplitude;
                                                osc.period = period;
                                                osc.textFlags = textFlags;
                                                osc.scale = textscale;
                                                osc.setText(chars);
                                                sceneNode = osc;
                                            } else {
                                                // Here the stream scale becomes maxScale and 0x10 is
                                                // always set, so setText starts from that scale and
                                                // shrinks it to fit the area, bounded below by
                                                // minScale.
                                                TextElement textelement = new TextElement(area, r.fonts.get(fontindex), "");
                                                textelement.textFlags = textFlags;
                                                textelement.scale = textscale;
                                                if (textelement.scale == 1.0F) {
                                                    textelement.scale = 0.9999999F;
                                                }
                                                textelement.maxScale = textscale;
                                                textelement.textFlags |= 0x10;
                                                textelement.setText(chars);
                                                sceneNode = textelement;
                                            }
                                        } else if ((elemtype & 0xF) == 0) {
                                            sceneNode = new SceneNode(area);
                                        } else {
                                            // Kinds 10 to 15 are rejected, and the catch below
                                            // turns this into a null result.
                                            throw new IOException();
                                        }
            // These are applied after the body so they override whatever the constructors set. A
            // clear 0x80 clears flag bits 0 and 1 (-4 is ~3), a clear 0x40 clears bit 1 (-3 is
            // ~2), and a set 0x20 sets bit 3 (value 8).
            if ((elemtype & 0x80) == 0) {
                sceneNode.flags &= -4;
            }

            if ((elemtype & 0x40) == 0) {
                sceneNode.flags &= -3;
            }

            if ((elemtype & 0x20) != 0) {
                sceneNode.flags |= 8;
            }

            short num_children = 0;
            // The tag is assigned before any child is read, and children are appended in stream
            // order.
            sceneNode.tag = elem_tag;
            for (num_children = reader.readShort(); num_children > 0; num_children--) {
                SceneNode child = readElement(reader, r);
                // A failed child discards this node and its siblings already read, returning null
                // all the way up the recursion.
                if (child == null) {
                    return null;
                }
                sceneNode.appendChild(child);
            }
            return sceneNode;
        } catch (IOException _ex) {
            return null;
        }
    }
}
