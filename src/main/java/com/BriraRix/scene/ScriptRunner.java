/*
 * Interprets compact byte-coded UI scripts. Each command starts with a big-endian 2-byte opcode,
 * and runCommand dispatches on it, performs the effect and returns a ScriptResult: size tells the
 * caller how many bytes the command took, and value carries its result. runScript and runRange
 * walk a byte array by those sizes, while the arithmetic, conditional, switch and command-building
 * commands recurse through runRange over sub-ranges of the same array. Commands act on a target
 * entity, its parent widgets or windows looked up by id through the session, two static integer
 * banks in GameScene2 shared by every script, stored records and outgoing packets. gotoMap,
 * gotoPosition and enterDoor move the player to a map, a point or a door, planning a cross-map
 * route when needed.
 */
package com.BriraRix.scene;

/**
 * Every field is set only by the constructor, so a runner keeps no script state between calls;
 * anything a script changes lives in entities, the static banks of GameScene2, stored records or
 * the player.
 */
public final class ScriptRunner {
    /**
     * Window manager: scripts look up windows by id here, send open events through it, activate
     * windows on it, and hand touch focus back to it when a focused window closes.
     */
    private GameScene2 session;
    /**
     * Used for random cell picks in moveSprite and for looking up an NPC record in gotoMap.
     */
    GameView game;
    /**
     * Outgoing connection: routed and short packets go through it, and commands 31, 32 and 554
     * close it, set its loggedIn flag or call sendHeartbeatOff on it.
     */
    GameConnection codec;
    /**
     * Second client: command 31 with selector 0 disconnects it, and command 32 with selector 0
     * sets its reconnect flag.
     */
    SocketClient menu;
    /**
     * The player that the movement, level, status and display-name commands read and drive.
     */
    MainUser player;

    public ScriptRunner(GameScene2 session, GameView game, GameConnection codec, SocketClient menu) {
        this.session = session;
        this.game = game;
        this.codec = codec;
        this.menu = menu;
        // Captured once from the static GameScene2.mapView, so if that static is replaced later
        // this runner keeps acting on the earlier player object.
        this.player = GameScene2.mapView;
    }

    private static ScriptResult newResult() {
        ScriptResult result = new ScriptResult();
        // Command 531 builds the account settings screen only when no instance exists yet, so
        // repeating the command does not create a second one; the command occupies just its 2-byte
        // opcode.
        if (AccountSettingsScreen.instance == null) {
            new AccountSettingsScreen().update();
        }

        result.size = 2;
        return result;
    }

    private static ScriptResult loadLoginFields(Entity target) {
        ScriptResult result = new ScriptResult();
        result.size = 2;
        // Fills text boxes 1 and 2 of the target panel from the stored "user" and "pass" records.
        // The password record is read only after a user record was found, so a stored password
        // with no stored user leaves both fields untouched.
        byte[] user = GameConnection.readFile("user");
        if (user != null) {
            Panel scene = (Panel) target;
            TextBox userField = (TextBox) scene.findChildById(1);
            TextBox passField = (TextBox) scene.findChildById(2);
            userField.setText(GameConnection.readTerminatedString(user, 0, user.length), true);
            byte[] pass = GameConnection.readFile("pass");
            if (pass != null)
                passField.setText(GameConnection.readTerminatedString(pass, 0, pass.length), true);
        }

        return result;
    }

    private static ScriptResult readFlag(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 3;
        // One child id byte follows the opcode (size 3). Id 0 reads the target itself. Any other
        // id is looked up in the target when its kind is -100 or lower, and in its parent widget
        // otherwise; many commands below use the same container rule. An id matching no child
        // leaves value unset.
        byte childId = data[offset];
        if (childId == 0) {
            result.value = ((TextLabel2) target).toggled ? 1 : 0;
        } else {
            Entity child = (target.kind <= -100 ? (WidgetGroup) target : target.widget).findChildById(childId);
            if (child != null) {
                result.value = !((TextLabel2) child).toggled ? 0 : 1;
            }
        }

        return result;
    }

    // Executes one script command at offset and reports its length and value
    private ScriptResult runCommand(Entity target, byte[] data, int param, short tag, int offset) {
        // pos points at the first operand, and the sizes set below count the 2 opcode bytes plus
        // the operands. runScript and runRange advance by size, so a size that differs from the
        // bytes really taken makes every later command read from the wrong place. An unknown
        // opcode prints a message and returns null, which stops the enclosing loop.
        short command = GameConnection.readShortBigEndian(data, offset);
        int pos = offset + 2;
        ScriptResult result;
        switch (command) {
            // Opcode 0, like 559 and 593 further down, does nothing and occupies only its opcode.
            case 0:
                result = new ScriptResult();
                result.size = 2;
                break;
            case 1: {
                result = new ScriptResult();
                // The operand is a scene id short. Id 0 means the topmost ancestor of the target,
                // found by climbing widget links until none is left; any other id is looked up
                // among open windows. A found scene is disposed and value becomes 1. If the scene
                // held touch focus, focus goes back to the session, so input does not keep going
                // to a disposed window.
                short sceneId = GameConnection.readShortBigEndian(data, pos);
                Entity scene;
                if (sceneId == 0) {
                    while (target.widget != null) {
                        target = target.widget;
                    }
                    scene = target;
                } else {
                    scene = this.session.findWindow(sceneId);
                }

                if (scene != null) {
                    result.value = 1;
                    ((WidgetGroup) scene).dispose();
                    if (GameView.touchController.target == scene) {
                        GameView.touchController.target = this.session;
                    }
                }

                result.size = 4;
                break;
            }
            case 2:
                // The running flag is cleared and both clients are told to close before
                // System.exit, so the connections are shut down before the process ends.
                GameView.running = false;
                result = new ScriptResult();
                if (GameScene2.connection != null) {
                    GameScene2.connection.closeConnection(true);
                }

                if (GameScene2.loginClient != null) {
                    GameScene2.loginClient.disconnect(true);
                }

                System.exit(0);
                result.size = 2;
                break;
            case 3: {
                result = new ScriptResult();
                // GameConnection.toChar combines the two operand bytes into a character, and that
                // character is sent to the session as an event coming from the target.
                char key = GameConnection.toChar(data[pos], data[pos + 1]);
                this.session.sendEvent(key, target);
                result.size = 4;
                break;
            }
            case 4: {
                result = new ScriptResult();
                // The operand is a length short followed by that many dialog bytes. openDialog
                // reads them from just after the length, and size length + 4 skips the opcode, the
                // length and the body.
                short length = GameConnection.readShortBigEndian(data, pos);
                this.session.openDialog(data, pos + 2, target);
                result.size = length + 4;
                break;
            }
            case 5: {
                result = new ScriptResult();
                // Layout: a type byte, a 4-byte input id, then the strings. A terminator is a pair
                // of zero bytes that begins an even number of bytes after the current string's
                // start, so a zero high or low byte inside a UTF-16 character is not taken as the
                // end.
                byte inputType = data[pos];
                int cursor = pos + 1;
                int inputId = GameConnection.readInt(data, cursor);
                int start = cursor + 4;
                String[] texts = new String[3];
                int count = 0;
                int textStart = start;
                int index;
                // Up to three zero-terminated UTF-16 strings follow
                for (index = start; index < data.length; index++) {
                    if (data[index] == 0 && data[index + 1] == 0 && (textStart - index) % 2 == 0) {
                        texts[count] = GameConnection.readUnicodeString(data, textStart, index - textStart);
                        textStart = index + 2;
                        // Skips the second terminator byte. After the third string one more
                        // increment leaves index just past that string's terminator.
                        index++;
                        if (++count == 3) {
                            index++;
                            break;
                        }
                    }
                }

                // Adding 7 restores the bytes before start, which are the opcode, type and id.
                // Worked size: with the command at offset 0 the strings start at 7; if the third
                // terminator ends at 20, index becomes 27 and size is 27 − 7 = 20, exactly the
                // bytes the command occupies.
                index += 7;
                result.size = index - start;
                // A third string of "#" is replaced by the target's current name. The second and
                // third strings, the id and the type byte then go to the new InputBox.
                if (texts[2] != null && texts[2].equals("#")) {
                    texts[2] = target.name;
                }

                new InputBox(target, texts[1], texts[2], inputId, inputType);
                break;
            }
            case 6: {
                result = new ScriptResult();
                result.size = 5;
                // Layout: a short argument and a child id byte (size 5). A positive id replaces
                // the target with that child from the container (the target itself when its kind
                // is -100 or lower, else its parent). The loop then climbs to the topmost
                // container and attaches the entity there with the short argument. A missing child
                // does nothing.
                short focusArg = GameConnection.readShortBigEndian(data, pos);
                byte childId = data[pos + 2];
                WidgetGroup container;
                if (target.kind <= -100) {
                    container = (WidgetGroup) target;
                } else {
                    container = target.widget;
                }

                if (childId > 0) {
                    target = container.findChildById(childId);
                }

                if (target != null) {
                    for (; container != null; container = container.widget) {
                        if (container.widget == null) {
                            ((Panel) container).addAttachment(target, focusArg);
                            break;
                        }
                    }
                }
                break;
            }
            case 7: {
                result = new ScriptResult();
                result.size = 4;
                byte childId = data[pos];
                // The record name is the decimal text of the second operand byte, so byte 3 reads
                // record "3". A missing record ends the command with no change. Otherwise the
                // stored string becomes the name of the child (positive id) or of the target, and
                // the container redraws everything.
                byte[] stored = GameConnection.readFile(String.valueOf(data[pos + 1]));
                if (stored == null) {
                    break;
                }

                WidgetGroup container;
                if (target.kind <= -100) {
                    container = (WidgetGroup) target;
                } else {
                    container = target.widget;
                }

                if (childId > 0) {
                    target = container.findChildById(childId);
                    if (target == null) {
                        break;
                    }

                    target.name = GameConnection.readTerminatedString(stored, 0, stored.length);
                } else {
                    target.name = GameConnection.readTerminatedString(stored, 0, stored.length);
                }

                short x = target.posX;
                short y = target.screenY;
                short width = target.width;
                short height = target.height;
                container.requestRedrawAll();
                break;
            }
            case 8: {
                result = new ScriptResult();
                result.size = 4;
                byte childId = data[pos];
                // The mirror of command 7: it stores the name of the child or of the target as
                // UTF-16 bytes under the record named by the decimal value of the second byte. A
                // missing child writes nothing.
                String fileName = String.valueOf(data[pos + 1]);
                String text;
                if (childId > 0) {
                    Entity child = (target.kind <= -100 ? (WidgetGroup) target : target.widget).findChildById(childId);
                    if (child == null) {
                        break;
                    }

                    text = child.name;
                } else {
                    text = target.name;
                }

                GameConnection.writeRmsRecord(fileName, GameConnection.toUnicodeBytes(text));
                break;
            }
            case 9: {
                result = new ScriptResult();
                int cursor = pos + 1;
                byte leftKind = data[pos];
                // leftIndex stays -1 unless the left operand is a bank slot. The assignment
                // operators check this, so they can only write back when the left side names a
                // slot.
                byte leftIndex = -1;
                int left = 0;
                result.size = 3;
                // Operand kinds: 0 literal, 1 and 2 variable banks, 3 nested script
                switch (leftKind) {
                    case 0:
                        left = GameConnection.readInt(data, cursor);
                        cursor += 4;
                        result.size += 4;
                        break;
                    case 1:
                        // The slot index is a signed byte, so this command can only address bank
                        // entries 0 to 127.
                        leftIndex = data[cursor];
                        left = GameScene2.clipX[leftIndex];
                        result.size++;
                        cursor++;
                        break;
                    case 2:
                        leftIndex = data[cursor];
                        left = GameScene2.clipY[leftIndex];
                        result.size++;
                        cursor++;
                        break;
                    case 3: {
                        // A nested script runs on the same target, and its last command's value
                        // becomes the operand; a nested script that fails gives 0. A length of 0
                        // makes runRange run to the end of data. The cursor then jumps past the
                        // declared nested length no matter how many bytes the nested commands
                        // consumed.
                        short length = GameConnection.readShortBigEndian(data, cursor);
                        int start = cursor + 2;
                        result.size += length + 2;
                        ScriptResult sub = this.runRange(target, data, start, length, param, tag);
                        left = sub != null ? sub.value : 0;
                        cursor = start + length;
                        break;
                    }
                    default:
                        break;
                }

                // The operator and the right kind follow the left operand, adding 2 to size.
                // Worked example: literal 5, operator 1, literal 7 takes 3 + 4 + 2 + 4 = 13 bytes
                // and yields 12.
                byte operator = data[cursor];
                byte rightKind = data[cursor + 1];
                int rightPos = cursor + 2;
                result.size += 2;
                int right;
                switch (rightKind) {
                    case 0:
                        right = GameConnection.readInt(data, rightPos);
                        result.size += 4;
                        break;
                    case 1:
                        right = GameScene2.clipX[data[rightPos]];
                        result.size++;
                        break;
                    case 2:
                        right = GameScene2.clipY[data[rightPos]];
                        result.size++;
                        break;
                    case 3: {
                        short length = GameConnection.readShortBigEndian(data, rightPos);
                        result.size += length + 2;
                        ScriptResult sub = this.runRange(target, data, rightPos + 2, length, param, tag);
                        if (sub != null) {
                            right = sub.value;
                            break;
                        }
                    }
                    // no nested result: falls through to zero
                    default:
                        right = 0;
                        break;
                }

                // Operators 1 to 5 and 7 to 11 only compute. Operator 6 assigns the right value to
                // the left bank slot. Operators 12 to 20 are compound assignments that update the
                // slot and return the same result computed from the original left value: slot
                // value 5 with operator 12 and right 3 stores 8 and returns 8. Operators 21 to 26
                // return 1 or 0. When the left side is not a slot, the assignment operators just
                // return their value. An unknown operator leaves value unset.
                switch (operator) {
                    case 1:
                        result.value = right + left;
                        break;
                    case 2:
                        result.value = left - right;
                        break;
                    case 3:
                        result.value = right * left;
                        break;
                    case 4:
                        // Integer division truncates toward zero, so 7 / 2 gives 3 and −7 / 2
                        // gives −3. A zero right operand throws ArithmeticException here and for
                        // operators 5, 15 and 16.
                        result.value = left / right;
                        break;
                    case 5:
                        result.value = left % right;
                        break;
                    case 6:
                        if (leftIndex >= 0) {
                            if (leftKind == 1) {
                                GameScene2.clipX[leftIndex] = right;
                            } else {
                                GameScene2.clipY[leftIndex] = right;
                            }
                        }

                        result.value = right;
                        break;
                    case 7:
                        result.value = right & left;
                        break;
                    case 8:
                        result.value = right | left;
                        break;
                    case 9:
                        result.value = right ^ left;
                        break;
                    case 10:
                        // Java uses only the low five bits of an int shift count, so a right
                        // operand of 33 shifts by 1.
                        result.value = left << right;
                        break;
                    case 11:
                        result.value = left >> right;
                        break;
                    case 12:
                        if (leftIndex >= 0) {
                            if (leftKind == 1) {
                                GameScene2.clipX[leftIndex] += right;
                            } else {
                                GameScene2.clipY[leftIndex] += right;
                            }
                        }

                        result.value = right + left;
                        break;
                    case 13:
                        if (leftIndex >= 0) {
                            if (leftKind == 1) {
                                GameScene2.clipX[leftIndex] -= right;
                            } else {
                                GameScene2.clipY[leftIndex] -= right;
                            }
                        }

                        result.value = left - right;
                        break;
                    case 14:
                        if (leftIndex >= 0) {
                            if (leftKind == 1) {
                                GameScene2.clipX[leftIndex] *= right;
                            } else {
                                GameScene2.clipY[leftIndex] *= right;
                            }
                        }

                        result.value = right * left;
                        break;
                    case 15:
                        if (leftIndex >= 0) {
                            if (leftKind == 1) {
                                GameScene2.clipX[leftIndex] /= right;
                            } else {
                                GameScene2.clipY[leftIndex] /= right;
                            }
                        }

                        result.value = left / right;
                        break;
                    case 16:
                        if (leftIndex >= 0) {
                            if (leftKind == 1) {
                                GameScene2.clipX[leftIndex] %= right;
                            } else {
                                GameScene2.clipY[leftIndex] %= right;
                            }
                        }

                        result.value = left % right;
                        break;
                    case 17:
                        if (leftIndex >= 0) {
                            if (leftKind == 1) {
                                GameScene2.clipX[leftIndex] &= right;
                            } else {
                                GameScene2.clipY[leftIndex] &= right;
                            }
                        }

                        result.value = right & left;
                        break;
                    case 18:
                        if (leftIndex >= 0) {
                            if (leftKind == 1) {
                                GameScene2.clipX[leftIndex] |= right;
                            } else {
                                GameScene2.clipY[leftIndex] |= right;
                            }
                        }

                        result.value = right | left;
                        break;
                    case 19:
                        if (leftIndex >= 0) {
                            if (leftKind == 1) {
                                GameScene2.clipX[leftIndex] <<= right;
                            } else {
                                GameScene2.clipY[leftIndex] <<= right;
                            }
                        }

                        result.value = left << right;
                        break;
                    case 20:
                        if (leftIndex >= 0) {
                            if (leftKind == 1) {
                                GameScene2.clipX[leftIndex] >>= right;
                            } else {
                                GameScene2.clipY[leftIndex] >>= right;
                            }
                        }

                        result.value = left >> right;
                        break;
                    case 21:
                        result.value = left == right ? 1 : 0;
                        break;
                    case 22:
                        result.value = left != right ? 1 : 0;
                        break;
                    case 23:
                        result.value = left > right ? 1 : 0;
                        break;
                    case 24:
                        result.value = left < right ? 1 : 0;
                        break;
                    case 25:
                        result.value = left >= right ? 1 : 0;
                        break;
                    case 26:
                        result.value = left <= right ? 1 : 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 10: {
                result = new ScriptResult();
                // The operand is a zero-terminated UTF-16 string. Size counts the 2 opcode bytes,
                // 2 bytes per character and the 2-byte terminator, so three characters give 10.
                // The text is shown in a message dialog with a fixed title.
                String text = GameConnection.readUnicodeZString(data, pos);
                result.size = text.length() * 2 + 4;
                MessageDialog.showInSlot("\u63d0\u793a", text, (byte) -1);
                break;
            }
            case 11: {
                result = new ScriptResult();
                // Finds the enclosing scene: the target itself when its kind is -100 or -101,
                // otherwise its nearest ancestor of those kinds. The scene's action entity is then
                // resumed. With kind 0 or more, the action is simply updated. Otherwise the
                // action's parent panel takes touch focus and the action becomes that panel's
                // focused child and is updated. If the panel's stage is 1, the action link is
                // cleared instead. A scene without an action does nothing.
                result.size = 2;
                Panel scene;
                Panel parentScene;
                if (target.kind != -100 && target.kind != -101) {
                    Entity node = target.widget;
                    while (true) {
                        if (node == null) {
                            scene = null;
                            break;
                        }

                        if (node.kind == -100 || node.kind == -101) {
                            scene = (Panel) node;
                            break;
                        }

                        node = node.widget;
                    }

                    if (scene == null || scene.action == null) {
                        break;
                    }

                    if (scene.action.kind >= 0) {
                        scene.action.update();
                        break;
                    }

                    parentScene = (Panel) ((Entity) scene.action).widget;
                } else {
                    scene = (Panel) target;
                    if (scene.action == null) {
                        break;
                    }

                    if (scene.action.kind >= 0) {
                        scene.action.update();
                        break;
                    }

                    parentScene = (Panel) ((Entity) scene.action).widget;
                }

                if (parentScene.stage == 1) {
                    scene.action = null;
                    break;
                }

                GameView.touchController.target = parentScene;
                parentScene.focusedChild = (Entity) scene.action;
                parentScene.focusedChild.update();
                break;
            }
            case 12: {
                result = new ScriptResult();
                byte sceneId = data[pos];
                byte interval = data[pos + 1];
                int cursor = pos + 2;
                // Layout: scene id byte, interval byte, payload length short, payload (size =
                // length + 6). The payload is copied out of data because it stays on the scene as
                // pendingData after this call returns.
                short length = GameConnection.readShortBigEndian(data, cursor);
                byte[] payload = new byte[length];
                result.size = length + 6;
                System.arraycopy(data, cursor + 2, payload, 0, payload.length);
                Panel scene;
                // A positive id looks up a window. Otherwise the target is used if it is a scene
                // (kind -100 or -101), else its nearest scene ancestor; with none, nothing
                // happens.
                find: {
                    if (sceneId > 0) {
                        scene = this.session.findWindow(sceneId);
                    } else if (target.kind != -100 && target.kind != -101) {
                        for (Entity node = target.widget; node != null; node = node.widget) {
                            if (node.kind == -100 || node.kind == -101) {
                                scene = (Panel) node;
                                break find;
                            }
                        }
                        scene = null;
                    } else {
                        scene = (Panel) target;
                    }
                }

                if (scene == null) {
                    break;
                }

                // A scene holds at most one scheduled effect: while one is pending, a new payload
                // is dropped rather than replacing it. The delay passed to schedule is the
                // interval byte times 50, so 4 gives 200.
                if (scene.effectNode != null) {
                    break;
                }

                scene.pendingData = payload;
                scene.effectNode = GameScene2.imageCacheB.schedule(scene, interval * 50);
                break;
            }
            case 13: {
                result = new ScriptResult();
                result.size = 3;
                byte sceneId = data[pos];
                Panel scene;
                // Unlike command 12, an id of 0 or less searches upward starting from the target's
                // parent, so a target that is itself a scene is never chosen here.
                if (sceneId <= 0) {
                    Entity node = target.widget;
                    while (true) {
                        if (node == null) {
                            scene = null;
                            break;
                        }

                        if (node.kind == -100 || node.kind == -101) {
                            scene = (Panel) node;
                            break;
                        }

                        node = node.widget;
                    }
                } else {
                    scene = this.session.findWindow(sceneId);
                }

                if (scene == null) {
                    break;
                }

                // Nothing happens when no effect is pending. Otherwise the task is cancelled and
                // the link is cleared, so command 12 can schedule a new one.
                if (scene.effectNode == null) {
                    break;
                }

                AnimationThread timerThread = GameScene2.imageCacheB;
                AnimationThread.cancelTask(scene.effectNode);
                scene.effectNode = null;
                break;
            }
            case 14: {
                result = new ScriptResult();
                int cursor = pos + 1;
                byte childId = data[pos];
                // Layout: child id byte, length short, payload (size = length + 5). The copied
                // bytes replace the userData of the child (nonzero id, looked up in the container)
                // or of the target.
                short length = GameConnection.readShortBigEndian(data, cursor);
                result.size = length + 5;
                byte[] payload = new byte[length];
                System.arraycopy(data, cursor + 2, payload, 0, length);
                (childId != 0 ? (target.kind <= -100 ? (WidgetGroup) target : target.widget).findChildById(childId) : target).userData = payload;
                break;
            }
            case 15: {
                result = new ScriptResult();
                int cursor = pos + 1;
                // Layout: a condition count, then each condition as a length short and its script,
                // with a joiner byte between conditions, then a then-block and an else-block, each
                // as a length short and its script. A count of 0 counts as false.
                byte conditionCount = data[pos];
                result.size = 3;
                int matched;
                // Conditions joined by 0 (or) / 1 (and), evaluated with short-circuit
                if (conditionCount > 0) {
                    int current = 0;
                    byte joiner = -1;
                    int remaining = conditionCount;
                    while (true) {
                        evaluate: {
                            if (remaining > 0) {
                                short length = GameConnection.readShortBigEndian(data, cursor);
                                cursor += 2;
                                remaining--;
                                // left is the number of conditions still after this one. When it
                                // is 0, the loop ends after this condition and its value decides.
                                byte left = (byte) remaining;
                                ScriptResult sub = this.runRange(target, data, cursor, length, param, tag);
                                if (sub != null) {
                                    decide: {
                                        // Joiner 1 (and): a zero value stops evaluation at once as
                                        // false, and a nonzero value is normalised to 1. Joiner 0
                                        // (or): a nonzero value stops evaluation at once as true.
                                        // For the first condition there is no joiner yet (-1), so
                                        // its value is taken as it is.
                                        if (joiner == 1) {
                                            current = sub.value;
                                            if (current == 0) {
                                                break decide;
                                            }

                                            current = 1;
                                        } else if (joiner == 0) {
                                            current = sub.value;
                                            if (current != 0) {
                                                break evaluate;
                                            }
                                        } else {
                                            current = sub.value;
                                        }

                                        int next = cursor + length;
                                        result.size += length + 2;
                                        if (left <= 0) {
                                            cursor = next;
                                            remaining = left;
                                            continue;
                                        }

                                        cursor = next + 1;
                                        joiner = data[next];
                                        // After the next joiner is read, evaluation also stops
                                        // early when that joiner cannot change the outcome: joiner
                                        // 0 after a nonzero value, or joiner 1 after zero.
                                        // Otherwise the loop moves on to the next condition.
                                        if ((joiner != 0 || current == 0) && (joiner != 1 || current != 0)) {
                                            remaining = left;
                                            continue;
                                        }
                                    }
                                }
                            }
                        }

                        // A null result from a condition script, or running out of conditions,
                        // also ends up here, and the last computed value decides.
                        if (current == 0) {
                            matched = 0;
                            break;
                        }

                        matched = 1;
                        break;
                    }
                } else {
                    matched = 0;
                }

                // When matched, the then-block runs and the else-block's length is only added to
                // size. The empty-block check matters because a zero length would make runRange
                // run to the end of data. When not matched, the then-block is skipped and the
                // else-block runs. Value reports 1 or 0.
                if (matched != 0) {
                    short length = GameConnection.readShortBigEndian(data, cursor);
                    int start = cursor + 2;
                    result.size += length + 2;
                    if (length > 0) {
                        this.runRange(target, data, start, length, param, tag);
                    }

                    result.size = GameConnection.readShortBigEndian(data, start + length) + 2 + result.size;
                } else {
                    short length = GameConnection.readShortBigEndian(data, cursor);
                    int elsePos = cursor + (length + 2);
                    result.size = length + 2 + result.size;
                    short elseLength = GameConnection.readShortBigEndian(data, elsePos);
                    int elseStart = elsePos + 2;
                    result.size += elseLength + 2;
                    if (elseLength > 0) {
                        this.runRange(target, data, elseStart, elseLength, param, tag);
                    }
                }

                result.value = matched != 0 ? 1 : 0;
                break;
            }
            case 16: {
                result = new ScriptResult();
                // Compares the names of two children of the container, found by the two id bytes.
                // Value is 1 only when both children exist and their names are equal; a missing
                // child gives 0.
                result.size = 5;
                result.value = 0;
                WidgetGroup container;
                if (target.kind <= -100) {
                    container = (WidgetGroup) target;
                } else {
                    container = target.widget;
                }

                Entity first = container.findChildById(data[pos]);
                if (first != null) {
                    String text = first.name;
                    Entity second = container.findChildById(data[pos + 1]);
                    if (second != null && text.compareTo(second.name) == 0) {
                        result.value = 1;
                    }
                }
                break;
            }
            case 17: {
                result = new ScriptResult();
                // The selector script's last value picks the case, and a zero length means there
                // is no selector and -1 is used. After it come a case count, that many shorts, a
                // block count, each block as a length short and its script, and finally a default
                // block.
                short length = GameConnection.readShortBigEndian(data, pos);
                int cursor = pos + 2;
                result.size = length + 4;
                int selector;
                if (length > 0) {
                    selector = this.runRange(target, data, cursor, length, param, tag).value;
                    cursor += length;
                } else {
                    selector = -1;
                }

                byte caseCount = data[cursor];
                cursor++;
                result.size++;
                // Blocks pair with case values by position. Every block whose case value equals
                // the selector runs, not just the first. The default block runs only when none
                // did. Worked size: a 4-byte selector, 2 cases, 2 blocks of 3 bytes and an empty
                // default give 8 + 1 + 4 + 1 + 5 + 5 + 2 = 26.
                short[] caseValues = new short[caseCount];
                for (int index = 0; index < caseCount; index++) {
                    caseValues[index] = GameConnection.readShortBigEndian(data, cursor);
                    cursor += 2;
                }

                result.size += caseCount + caseCount;
                byte blockCount = data[cursor];
                cursor++;
                result.size++;
                boolean handled = false;
                for (int index = 0; index < blockCount; index++) {
                    short blockLength = GameConnection.readShortBigEndian(data, cursor);
                    result.size += blockLength + 2;
                    int blockStart = cursor + 2;
                    if (caseValues[index] == selector) {
                        if (blockLength > 0) {
                            this.runRange(target, data, blockStart, blockLength, param, tag);
                        }

                        handled = true;
                    }

                    cursor = blockStart + blockLength;
                }

                short defaultLength = GameConnection.readShortBigEndian(data, cursor);
                result.size += defaultLength + 2;
                if (!handled && defaultLength > 0) {
                    this.runRange(target, data, cursor + 2, defaultLength, param, tag);
                }
                break;
            }
            case 18: {
                result = new ScriptResult();
                // Validates the name of the child with the first id byte, according to the check
                // byte. Check 1 accepts only ASCII letters and digits. Check 2 accepts only
                // digits. Check 3 passes only when the name's byte count in the platform default
                // charset differs from its character count, as with characters stored in several
                // bytes. An empty name passes checks 1 and 2 and fails check 3. An unknown check
                // passes. A missing child leaves value unset.
                byte childId = data[pos];
                byte check = data[pos + 1];
                result.size = 4;
                Entity field = (target.kind <= -100 ? (WidgetGroup) target : target.widget).findChildById(childId);
                if (field != null) {
                    String text = field.name;
                    result.value = 1;
                    switch (check) {
                        case 1:
                            for (int index = 0; index < text.length(); index++) {
                                char ch = text.charAt(index);
                                if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')) {
                                    result.value = 0;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            for (int index = 0; index < text.length(); index++) {
                                char ch = text.charAt(index);
                                if (ch < '0' || ch > '9') {
                                    result.value = 0;
                                    break;
                                }
                            }
                            break;
                        case 3:
                            if (text.getBytes().length == text.length()) {
                                result.value = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 19: {
                result = new ScriptResult();
                result.size = 5;
                WidgetGroup container = target.kind <= -100 ? (WidgetGroup) target : target.widget;
                // Value is 1 when the child's name length lies between the two bounds, inclusive:
                // bounds 4 and 12 accept 4 to 12 characters. A missing child leaves value unset.
                Entity field = container.findChildById(data[pos]);
                if (field != null) {
                    int length = field.name.length();
                    if (length >= data[pos + 1] && length <= data[pos + 2]) {
                        result.value = 1;
                    }
                }
                break;
            }
            case 20: {
                result = new ScriptResult();
                result.size = 4;
                WidgetGroup container = target.kind <= -100 ? (WidgetGroup) target : target.widget;
                // Sets the first frame index of the animated sprite child to the second byte and
                // redraws its parent; a missing child does nothing.
                AnimatedSprite sprite = (AnimatedSprite) container.findChildById(data[pos]);
                if (sprite == null) {
                    break;
                }

                sprite.frameIndexes[0] = data[pos + 1];
                WidgetGroup spriteParent = sprite.widget;
                short x = sprite.posX;
                short y = sprite.screenY;
                short width = sprite.width;
                short height = sprite.height;
                spriteParent.requestRedrawAll();
                break;
            }
            case 21: {
                result = new ScriptResult();
                result.size = 4;
                // Reads one bank slot: selector 1 reads clipX and selector 2 reads clipY at the
                // index byte, while other selectors return no value. Returning here directly has
                // the same effect as breaking out.
                switch (data[pos]) {
                    case 1:
                        result.value = GameScene2.clipX[data[pos + 1]];
                        return result;
                    case 2:
                        result.value = GameScene2.clipY[data[pos + 1]];
                        return result;
                    default:
                        return result;
                }
            }
            case 22: {
                // Layout: a path as read by resolveTarget, then commands. The rest of data runs as
                // commands on the resolved entity, starting right after the path. size is then set
                // to the whole data length, so the enclosing loop stops. A failing command returns
                // null to the caller. The one-slot array returns the entity alongside the size.
                Entity[] found = new Entity[1];
                result = this.resolveTarget(data, pos, found);
                Entity resolved = found[0];
                for (int cursor = pos - 2 + result.size; cursor < data.length; cursor += result.size) {
                    result = this.runCommand(resolved, data, param, tag, cursor);
                    if (result == null) {
                        return null;
                    }
                }

                result.size = data.length;
                break;
            }
            // Opcodes from 23 on mostly hand off to helper methods, each of which reads its own
            // operands and sets its own size.
            case 23:
                result = setOffset(target, data, pos);
                break;
            case 24:
                result = this.moveSprite(target, data, pos);
                break;
            case 25:
                result = readPosition(target, data, pos);
                break;
            case 26:
                result = setFlipped(target, data, pos);
                break;
            case 27:
                result = setFrame(target, data, pos);
                break;
            case 28:
                result = readFlag(target, data, pos);
                break;
            case 29:
                result = this.runBlock(target, data, param, tag, pos);
                break;
            case 31:
                result = new ScriptResult();
                result.size = 3;
                // Selector 0 disconnects the menu client, and any other value closes the
                // connection; size 3.
                if (data[pos] == 0) {
                    this.menu.disconnect(true);
                    break;
                }

                this.codec.closeConnection(true);
                break;
            case 32: {
                result = new ScriptResult();
                boolean enabled = false;
                // Only a flag byte of exactly 1 enables. Selector 0 sets the menu client's
                // reconnect flag, and anything else sets the connection's loggedIn flag.
                if (data[pos + 1] == 1) {
                    enabled = true;
                }

                result.size = 4;
                if (data[pos] == 0) {
                    this.menu.reconnect = enabled;
                } else {
                    this.codec.loggedIn = enabled;
                }
                break;
            }
            case 33: {
                result = new ScriptResult();
                result.size = 4;
                // Same test as command 38: 1 when a window with the short id is open, 0 otherwise.
                short sceneId = GameConnection.readShortBigEndian(data, pos);
                if (this.session.findWindow(sceneId) != null) {
                    result.value = 1;
                    break;
                }

                result.value = 0;
                break;
            }
            case 34:
                // Disposes the topmost ancestor of the target when there is one. Value is set to
                // Integer.MAX_VALUE, distinct from the 0 and 1 results of the test commands.
                if (target != null) {
                    while (target.widget != null) {
                        target = target.widget;
                    }

                    target.dispose();
                }

                result = new ScriptResult();
                result.size = 2;
                result.value = Integer.MAX_VALUE;
                break;
            case 35:
                result = this.triggerEvent(target, data, pos);
                break;
            case 36:
                result = this.setActive(target, data, pos);
                break;
            case 37:
                result = this.updateEntities(data, pos);
                break;
            case 38:
                result = this.hasEntity(data, pos);
                break;
            case 39:
                result = bounceSprite(target, data, pos);
                break;
            case 40:
                result = this.checkLevel(data, pos);
                break;
            case 498:
                result = loadLoginFields(target);
                break;
            case 503:
                result = new ScriptResult();
                ShopScene.show();
                result.size = 2;
                break;
            case 504:
                result = this.compareLevel(data, pos);
                break;
            case 505:
                result = setHidden(target, data, pos);
                break;
            case 508:
                result = skipData(data, pos);
                break;
            case 509:
                result = this.sendRequest(data, pos);
                break;
            case 510:
                result = this.setPosition(data, pos);
                break;
            case 511:
                result = this.setCoords(data, pos);
                break;
            case 512:
                result = this.sendLocation(data, pos);
                break;
            case 514:
                result = readCount(target, data, pos);
                break;
            case 515:
                result = setText(target, data, pos);
                break;
            case 516:
                result = clampValue(target, data, pos);
                break;
            case 517:
                result = this.sendSelect(data, pos);
                break;
            case 518:
                result = this.sendNotify(data, pos);
                break;
            case 519:
                result = this.sendCode(data, pos);
                break;
            case 520:
                result = this.sendPhase(data, pos);
                break;
            case 521:
                result = this.sendItemData(data, pos);
                break;
            case 522:
                result = this.setSprite(target, data, pos);
                break;
            case 524:
                result = this.handleKey(data, pos);
                break;
            case 525:
                result = setTint(target, data, pos);
                break;
            case 526:
                result = openBag();
                break;
            case 527:
                result = moveToSprite(target, data, pos);
                break;
            case 528:
                result = this.getFlagValue();
                break;
            case 529:
                result = refreshView();
                break;
            case 530:
                result = refreshUi();
                break;
            case 531:
                result = newResult();
                break;
            case 532:
                result = fillSkill(target, data, pos);
                break;
            case 538:
                result = this.setTextFromMap(target, data, pos);
                break;
            case 543:
                result = readData(target);
                break;
            case 544:
                result = this.sendBuffer(data, pos);
                break;
            case 545:
                result = triggerTarget(data, param, tag, pos);
                break;
            case 552:
                result = fillSkill(target);
                break;
            case 553: {
                result = new ScriptResult();
                result.size = 5;
                // Layout: scene id short then a mode byte (size 5). A scene that is not open makes
                // the command a no-op.
                short sceneId = GameConnection.readShortBigEndian(data, pos);
                Panel scene = this.session.findWindow(sceneId);
                if (scene == null) {
                    break;
                }

                // -1 toggles, 1 shows, 0 hides
                switch (data[pos + 2]) {
                    // A visible scene is hidden here. A hidden one falls through into the show
                    // case, which is how the toggle turns it on.
                    case -1:
                        if (scene.visible) {
                            Entity.setVisibleRecursive(scene, false);
                            break;
                        }
                    case 1:
                        Entity.setVisibleRecursive(scene, true);
                        break;
                    case 0:
                        Entity.setVisibleRecursive(scene, false);
                        break;
                    default:
                        break;
                }

                // Any scene left visible, whatever the mode, is removed from the session and then
                // activated again with true.
                if (scene.visible) {
                    this.session.removeWindow(scene);
                    this.session.activateWindow(scene, true);
                }
                break;
            }
            case 554:
                result = new ScriptResult();
                result.size = 2;
                this.codec.sendHeartbeatOff();
                break;
            case 556: {
                result = new ScriptResult();
                // Fills a detail panel from the entry in the anchored row of the panel's action
                // grid. Child 1 gets the name. Children 2, 3, 6 and 7 get the entry id written
                // into their dataOne at offset 7, and child 4 at offset 5. Children 5 and 8 keep
                // the entry as userData.
                Panel scene = (Panel) target;
                GridView grid = (GridView) scene.action;
                ItemData entry = (ItemData) grid.cells[grid.anchorRow][0].tag;
                ((TextBubble) scene.findChildById(1)).name = entry.name;
                Entity child = scene.findChildById(2);
                GameConnection.writeIntBigEndian(entry.id, child.dataOne, 7);
                child = scene.findChildById(3);
                GameConnection.writeIntBigEndian(entry.id, child.dataOne, 7);
                child = scene.findChildById(4);
                GameConnection.writeIntBigEndian(entry.id, child.dataOne, 5);
                scene.findChildById(5).userData = entry;
                child = scene.findChildById(6);
                GameConnection.writeIntBigEndian(entry.id, child.dataOne, 7);
                child = scene.findChildById(7);
                GameConnection.writeIntBigEndian(entry.id, child.dataOne, 7);
                scene.findChildById(8).userData = entry;
                result.size = 2;
                break;
            }
            case 558: {
                result = new ScriptResult();
                // Mode 0 stops all sounds and exits. Mode 1 returns to login: it clears all engine
                // layers, runs the loader cache's runLoop, stops sounds, starts a fresh login
                // client, starts the login scene with 1 and sets the game stage to 0. Other modes
                // do nothing. Size is 3.
                byte mode = data[pos];
                PacketHandler stats = this.player.gameUi;
                switch (mode) {
                    case 0:
                        SoundManager.stopAll();
                        System.exit(0);
                        break;
                    case 1:
                        GameView.engine.clearAllLayers();
                        SpriteLoader.cache.runLoop();
                        SoundManager.stopAll();
                        GameScene2.loginClient = new SocketClient(GameView.engine);
                        GameScene2.loginClient.start();
                        LoginScene.start((short) 1);
                        stats.game.stage = 0;
                        break;
                    default:
                        break;
                }

                result.size = 3;
                break;
            }
            case 559:
                result = new ScriptResult();
                result.size = 2;
                break;
            case 560:
                result = this.gotoDoor(data, pos);
                break;
            case 561: {
                result = new ScriptResult();
                // Layout: main id, sub id, type, child id (size 8). The name of that child in the
                // target's parent becomes a UTF-16 payload with room for a 2-byte terminator, so
                // three characters give 8 bytes.
                short mainId = GameConnection.readShortBigEndian(data, pos);
                int cursor = pos + 2;
                short subId = GameConnection.readShortBigEndian(data, cursor);
                cursor += 2;
                byte type = data[cursor];
                byte childId = data[cursor + 1];
                String text = target.widget.findChildById(childId).name;
                byte[] payload = new byte[text.length() * 2 + 2];
                GameConnection.writeUnicodeString(text, payload, 0);
                this.codec.sendRoutedPacket(mainId, subId, type, payload);
                result.size = 8;
                break;
            }
            case 562: {
                result = new ScriptResult();
                Panel scene = (Panel) target;
                // Refreshes the item slot display of the target panel through PacketHandler; size
                // 2.
                PacketHandler stats = this.player.gameUi;
                PacketHandler.refreshItemSlot(scene);
                result.size = 2;
                break;
            }
            case 565: {
                result = new ScriptResult();
                result.size = 4;
                WidgetGroup container;
                if (target.kind <= -100) {
                    container = (WidgetGroup) target;
                } else {
                    container = target.widget;
                }

                // Sets the button's normal, tap and hover frames to the same byte, so it shows one
                // frame in every state, then redraws the container. A missing button does nothing.
                TextButton button = (TextButton) container.findChildById(data[pos]);
                if (button == null) {
                    break;
                }

                byte frame = data[pos + 1];
                button.normalFrame = frame;
                button.tapFrame = frame;
                button.hoverFrame = frame;
                short x = button.posX;
                short y = button.screenY;
                short width = button.width;
                short height = button.height;
                container.requestRedrawAll();
                break;
            }
            case 570:
                result = this.startScene(target, data, pos);
                break;
            case 574:
                result = this.startAltScene(target, data, pos);
                break;
            case 575:
                result = fillPortrait(target);
                break;
            case 578:
                result = bindTarget(target);
                break;
            case 579:
                result = this.sendMessage(target, data, pos);
                break;
            case 580:
                result = fillItem(target);
                break;
            case 581:
                result = this.sendQuantity(target, data, pos);
                break;
            case 582:
                result = this.searchItems(target, data, pos);
                break;
            case 583:
                result = fillCharacter(target);
                break;
            case 588:
                result = this.refreshShop(target);
                break;
            case 589:
                result = fillFace(target);
                break;
            case 590:
                result = fillDialog(target);
                break;
            case 591:
                result = this.commitSelection(target);
                break;
            case 593:
                result = new ScriptResult();
                result.size = 2;
                break;
            case 594:
                result = walkChildren(data, pos);
                break;
            case 595:
                result = this.setLevelTag(data, pos);
                break;
            case 596:
                result = this.resetUnit(target);
                break;
            default:
                // Unknown opcode: the fixed message is printed, and the null result stops
                // runScript and runRange.
                System.err.println("\u51fd\u6570\u6ca1\u6709\u5b9a\u4e49");
                result = null;
                break;
        }

        return result;
    }

    private ScriptResult checkLevel(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 4;
        // The operand short is read but not used (size 4). Value is 1 for language code 1 below
        // level 10, or for codes 2 and 3 below level 25, and 0 otherwise. Code 1 at level 15 gives
        // 0; code 3 at level 20 gives 1.
        GameConnection.readShortBigEndian(data, offset);
        if (GameView.languageCode == 1 && this.player.level < 10) {
            result.value = 1;
        } else if (GameView.languageCode != 2 && GameView.languageCode != 3 || this.player.level >= 25) {
            result.value = 0;
        } else {
            result.value = 1;
        }

        return result;
    }

    private static ScriptResult triggerTarget(byte[] data, int param, short tag, int offset) {
        ScriptResult result = new ScriptResult();
        // Layout: window id short, depth byte, then depth child id bytes (size depth + 5), so
        // depth 2 takes 7 bytes. The path is followed down from the window with findChildById at
        // each level.
        short sceneId = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        Entity node = GameView.engine.findWindow(sceneId);
        byte depth = data[cursor];
        cursor++;
        for (int index = 0; index < depth; index++) {
            node = ((WidgetGroup) node).findChildById(data[cursor]);
            cursor++;
        }

        // After updating, the node runs its own script from dataOne with the same param and tag.
        // Without a script it falls back to its owner's getPower with its trigger id.
        node.update();
        if (node.dataOne != null) {
            GameScene2.sceneBuilder.runScript(node, node.dataOne, param, tag);
        } else if (node.owner != null) {
            node.owner.getPower(node, node.triggerId);
        }

        result.size = depth + 5;
        return result;
    }

    private ScriptResult resolveTarget(byte[] data, int offset, Entity[] out) {
        ScriptResult result = new ScriptResult();
        // Layout: window id short, child id byte, depth byte, then depth container ids (size depth
        // + 6). The container ids lead down through nested groups, and the child id is looked up
        // in the last group and stored in out[0].
        short sceneId = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        byte childId = data[cursor];
        byte depth = data[cursor + 1];
        result.size = depth + 6;
        WidgetGroup container = this.session.findWindow(sceneId);
        cursor += 2;
        for (int index = 0; index < depth; index++) {
            container = (WidgetGroup) container.findChildById(data[cursor]);
            cursor++;
        }

        out[0] = container.findChildById(childId);
        return result;
    }

    private static ScriptResult refreshView() {
        ScriptResult result = new ScriptResult();
        // Opens the player UI's menu; size 2.
        GameScene2.mapView.gameUi.openMenu();
        result.size = 2;
        return result;
    }

    private static ScriptResult readData(Entity target) {
        ScriptResult result = new ScriptResult();
        Object data = target.userData;
        result.size = 2;
        return result;
    }

    private static ScriptResult bounceSprite(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 3;
        // Mode byte 1 nudges a TextButton's offsets by 2 and 3; any other value moves an
        // AnimatedSprite's position instead. Both then redraw, sleep 150 ms on the calling thread,
        // move back by the same amounts and redraw again. Size 3.
        if (data[offset] == 1) {
            TextButton button = (TextButton) target;
            button.offsetX += 2;
            button.offsetY += 3;
            WidgetGroup parent = button.widget;
            short x = button.posX;
            short y = button.screenY;
            short width = button.width;
            short height = button.height;
            parent.requestRedrawAll();
            GameView.sleepQuietly(150);
            button.offsetX -= 2;
            button.offsetY -= 3;
            WidgetGroup parentAfter = button.widget;
            short xAfter = button.posX;
            short yAfter = button.screenY;
            short widthAfter = button.width;
            short heightAfter = button.height;
            parentAfter.requestRedrawAll();
        } else {
            AnimatedSprite sprite = (AnimatedSprite) target;
            sprite.posX += 2;
            sprite.screenY += 3;
            WidgetGroup parent = sprite.widget;
            short x = sprite.posX;
            short y = sprite.screenY;
            short width = sprite.width;
            short height = sprite.height;
            parent.requestRedrawAll();
            GameView.sleepQuietly(150);
            sprite.posX -= 2;
            sprite.screenY -= 3;
            WidgetGroup parentAfter = sprite.widget;
            short xAfter = sprite.posX;
            short yAfter = sprite.screenY;
            short widthAfter = sprite.width;
            short heightAfter = sprite.height;
            parentAfter.requestRedrawAll();
        }

        return result;
    }

    // Builds a command from literal, variable or nested values and runs it
    private ScriptResult runBlock(Entity target, byte[] data, int param, short tag, int offset) {
        // Layout: the 2-byte opcode of the command to build, a width count and that many width
        // codes, a value count, then each value as a source byte and its data. Width 0 appends one
        // byte, width 1 two bytes and width 2 four bytes, all big-endian. The built command runs
        // once from its own 512-byte buffer with the same target, param and tag, and its result is
        // discarded.
        ScriptResult result = new ScriptResult();
        byte[] command = new byte[512];
        short length = 2;
        command[0] = data[offset];
        command[1] = data[offset + 1];
        int cursor = offset + 2;
        byte widthCount = data[cursor];
        cursor++;
        byte[] widths = new byte[widthCount];
        System.arraycopy(data, cursor, widths, 0, widthCount);
        cursor += widthCount;
        // Base size widthCount + 6 counts this opcode, the inner opcode, the width count, the
        // widths and the value count. Worked example: one literal value of width 1 gives 1 + 6 + 1
        // source byte + 4 literal bytes = 12.
        result.size = widthCount + 6;
        byte valueCount = data[cursor];
        cursor++;
        for (byte index = 0; index < valueCount; index++) {
            byte source = data[cursor];
            cursor++;
            result.size++;
            switch (source) {
                case 0:
                    // A literal is stored as a 4-byte big-endian int, so narrower widths take its
                    // low bytes: width 1 of 0x00012345 appends 0x23 and 0x45.
                    switch (widths[index]) {
                        case 0:
                            command[length++] = data[cursor + 3];
                            break;
                        case 1:
                            command[length++] = data[cursor + 2];
                            command[length++] = data[cursor + 3];
                            break;
                        case 2:
                            command[length++] = data[cursor];
                            command[length++] = data[cursor + 1];
                            command[length++] = data[cursor + 2];
                            command[length++] = data[cursor + 3];
                            break;
                        default:
                            break;
                    }

                    cursor += 4;
                    result.size += 4;
                    break;
                case 1: {
                    int value = GameScene2.clipX[data[cursor]];
                    cursor++;
                    result.size++;
                    // Bank values are cut to the width, keeping the low bits, so 300 at width 0
                    // appends 44.
                    switch (widths[index]) {
                        case 0:
                            command[length++] = (byte) value;
                            break;
                        case 1: {
                            short shortValue = (short) value;
                            command[length++] = (byte) (shortValue >>> 8 & 0xff);
                            command[length++] = (byte) (shortValue & 0xff);
                            break;
                        }
                        case 2:
                            command[length++] = (byte) (value >>> 24 & 0xff);
                            command[length++] = (byte) (value >>> 16 & 0xff);
                            command[length++] = (byte) (value >>> 8 & 0xff);
                            command[length++] = (byte) (value & 0xff);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 2: {
                    int value = GameScene2.clipY[data[cursor]];
                    cursor++;
                    result.size++;
                    switch (widths[index]) {
                        case 0:
                            command[length++] = (byte) value;
                            break;
                        case 1: {
                            short shortValue = (short) value;
                            command[length++] = (byte) (shortValue >>> 8 & 0xff);
                            command[length++] = (byte) (shortValue & 0xff);
                            break;
                        }
                        case 2:
                            command[length++] = (byte) (value >>> 24 & 0xff);
                            command[length++] = (byte) (value >>> 16 & 0xff);
                            command[length++] = (byte) (value >>> 8 & 0xff);
                            command[length++] = (byte) (value & 0xff);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 3: {
                    short subLength = GameConnection.readShortBigEndian(data, cursor);
                    int start = cursor + 2;
                    result.size += subLength + 2;
                    ScriptResult sub = this.runRange(target, data, start, subLength, param, tag);
                    // A nested script that fails appends nothing, so the built command then gets
                    // fewer bytes than its widths describe.
                    if (sub != null) {
                        int value = sub.value;
                        switch (widths[index]) {
                            case 0:
                                command[length++] = (byte) value;
                                break;
                            case 1: {
                                short shortValue = (short) value;
                                command[length++] = (byte) (shortValue >>> 8 & 0xff);
                                command[length++] = (byte) (shortValue & 0xff);
                                break;
                            }
                            case 2:
                                command[length++] = (byte) (value >>> 24 & 0xff);
                                command[length++] = (byte) (value >>> 16 & 0xff);
                                command[length++] = (byte) (value >>> 8 & 0xff);
                                command[length++] = (byte) (value & 0xff);
                                break;
                            default:
                                break;
                        }
                    }

                    cursor = start + subLength;
                    break;
                }
                default:
                    break;
            }
        }

        // length counts the 2 opcode bytes plus everything appended, so runRange stops at the
        // built command's end.
        this.runRange(target, command, 0, length, param, tag);
        return result;
    }

    private ScriptResult hasEntity(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 4;
        // Value is 1 when a window with the short id is open and 0 otherwise; size 4.
        short sceneId = GameConnection.readShortBigEndian(data, offset);
        if (this.session.findWindow(sceneId) != null) {
            result.value = 1;
        } else {
            result.value = 0;
        }

        return result;
    }

    private static ScriptResult refreshUi() {
        ScriptResult result = new ScriptResult();
        GameScene2.mapView.gameUi.openChatMenu();
        result.size = 2;
        return result;
    }

    private static ScriptResult fillPortrait(Entity target) {
        ScriptResult result = new ScriptResult();
        PacketHandler stats = GameScene2.mapView.gameUi;
        Panel scene = (Panel) target;
        // Reads the entry selected in grid child 1 of window 98. The anchored cell's index is
        // anchorRow × colCount + anchorCol, so row 2, column 1 in a 4-column grid is cell 9. An
        // empty cell leaves the target unchanged. Otherwise label child 1 of the target gets the
        // entry's name and keeps the entry.
        GridView grid = (GridView) GameView.engine.findWindow((short) 98).findChildById(1);
        NumberDisplay cell = grid.getCell(grid.anchorRow * grid.colCount + grid.anchorCol);
        if (cell.tag != null) {
            GroundItem item = (GroundItem) cell.tag;
            TextBubble label = (TextBubble) scene.findChildById(1);
            label.name = item.name;
            label.userData = item;
        }

        result.size = 2;
        return result;
    }

    private ScriptResult setActive(Entity target, byte[] data, int offset) {
        short sceneId = GameConnection.readShortBigEndian(data, offset);
        byte state = data[offset + 2];
        ScriptResult result = new ScriptResult();
        result.size = 5;
        Panel scene;
        // Scene id 0 selects the target if it is a scene, else its nearest scene ancestor; such an
        // ancestor must exist.
        if (sceneId == 0) {
            if (target.kind != -100 && target.kind != -101) {
                Entity node;
                for (node = target.widget; node.kind != -100 && node.kind != -101; node = node.widget) {
                }
                scene = (Panel) node;
            } else {
                scene = (Panel) target;
            }
        } else {
            scene = this.session.findWindow(sceneId);
        }

        if (scene != null) {
            // State 1 shows the scene and any other value hides it. Only state 0 also moves touch
            // focus back to the session when the scene held it.
            Entity.setVisibleRecursive(scene, state == 1);
            if (GameView.touchController.target == scene && state == 0) {
                GameView.touchController.target = this.session;
            }
        }

        return result;
    }

    private ScriptResult updateEntities(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        int cursor = offset + 1;
        // Layout: a count byte and that many window id shorts (size count × 2 + 3), so 3 ids take
        // 9 bytes. Each open window is disposed, and ids that are not open are skipped.
        byte count = data[offset];
        result.size = count * 2 + 3;
        for (byte index = 0; index < count; index++) {
            short sceneId = GameConnection.readShortBigEndian(data, cursor);
            cursor += 2;
            Panel scene = this.session.findWindow(sceneId);
            if (scene != null) {
                scene.dispose();
            }
        }

        return result;
    }

    private static ScriptResult openBag() {
        ScriptResult result = new ScriptResult();
        result.size = 2;
        // Updates the engine's message handler; size 2.
        GameView.engine.messageHandler.update();
        return result;
    }

    private static ScriptResult fillItem(Entity target) {
        ScriptResult result = new ScriptResult();
        PacketHandler stats = GameScene2.mapView.gameUi;
        Panel scene = (Panel) target;
        // Reads the entry in the anchored row of grid child 1 of window 106 and stores it on that
        // window and on label child 1 of the target. It also writes the entry's id into child 2's
        // dataOne at offset 7 and shows its count in text box 10.
        Panel stockScene = GameView.engine.findWindow((short) 106);
        GridView grid = (GridView) stockScene.findChildById(1);
        ItemData item = (ItemData) grid.cells[grid.anchorRow][0].tag;
        stockScene.userData = item;
        TextBubble label = (TextBubble) scene.findChildById(1);
        label.name = item.name;
        label.userData = item;
        Entity icon = scene.findChildById(2);
        GameConnection.writeIntBigEndian(item.id, icon.dataOne, 7);
        ((TextBox) scene.findChildById(10)).setText(String.valueOf(item.count), true);
        result.size = 2;
        return result;
    }

    private ScriptResult triggerEvent(Entity target, byte[] data, int offset) {
        // Toggles by window id: an open window is disposed, with touch focus returning to the
        // session if it held it; otherwise an open event for that id is sent. Some ids send only
        // when a precondition holds. 101 and 103 need a selected entry in window 98's grid, with
        // flagV other than 1 or maxMp at least 2. 126 needs target userData. 135 and 147 need a
        // nonempty grid in window 106 or 146.
        short sceneId = GameConnection.readShortBigEndian(data, offset);
        ScriptResult result = new ScriptResult();
        result.size = 4;
        Panel scene = this.session.findWindow(sceneId);
        if (scene != null) {
            scene.dispose();
            if (GameView.touchController.target == scene) {
                GameView.touchController.target = this.session;
            }
        } else {
            switch (sceneId) {
                case 25:
                    this.session.sendEvent(25, target);
                    break;
                case 97:
                    this.session.sendEvent(97, target);
                    break;
                case 98:
                    this.session.sendEvent(98, target);
                    break;
                case 101: {
                    GridView grid = (GridView) GameView.engine.findWindow((short) 98).findChildById(1);
                    NumberDisplay cell = grid.getCell(grid.anchorRow * grid.colCount + grid.anchorCol);
                    if (cell.tag != null && ((GroundItem) cell.tag).flagV != 1) {
                        this.session.sendEvent(101, target);
                    }
                    break;
                }
                case 103: {
                    GridView grid = (GridView) GameView.engine.findWindow((short) 98).findChildById(1);
                    NumberDisplay cell = grid.getCell(grid.anchorRow * grid.colCount + grid.anchorCol);
                    if (cell.tag == null) {
                        break;
                    }

                    if (((GroundItem) cell.tag).maxMp >= 2) {
                        this.session.sendEvent(103, target);
                    }
                    break;
                }
                case 126:
                    if (target.userData == null) {
                        break;
                    }

                    this.session.sendEvent(126, target);
                    break;
                case 135:
                    if (((GridView) GameView.engine.findWindow((short) 106).findChildById(1)).cellCount == 0) {
                        break;
                    }

                    this.session.sendEvent(135, target);
                    break;
                case 147:
                    if (((GridView) GameView.engine.findWindow((short) 146).findChildById(1)).cellCount == 0) {
                        break;
                    }

                    this.session.sendEvent(147, target);
                    break;
                default:
                    this.session.sendEvent(sceneId, target);
                    break;
            }
        }

        return result;
    }

    private static ScriptResult skipData(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Consumes a 4-byte operand without using it; size 6.
        GameConnection.readInt(data, offset);
        result.size = 6;
        return result;
    }

    private ScriptResult getFlagValue() {
        ScriptResult result = new ScriptResult();
        // Reports the player's status flag as the value; size 2.
        result.value = this.player.statusFlag;
        result.size = 2;
        return result;
    }

    private static ScriptResult fillDialog(Entity target) {
        ScriptResult result = new ScriptResult();
        PacketHandler stats = GameScene2.mapView.gameUi;
        Panel scene = (Panel) target;
        // Like command 580 but for window 146. It also writes the id into child 4's dataOne at
        // offset 7, and no count field is filled.
        Panel stockScene = GameView.engine.findWindow((short) 146);
        GridView grid = (GridView) stockScene.findChildById(1);
        ItemData item = (ItemData) grid.cells[grid.anchorRow][0].tag;
        stockScene.userData = item;
        TextBubble label = (TextBubble) scene.findChildById(1);
        label.name = item.name;
        label.userData = item;
        Entity icon = scene.findChildById(2);
        GameConnection.writeIntBigEndian(item.id, icon.dataOne, 7);
        Entity detail = scene.findChildById(4);
        GameConnection.writeIntBigEndian(item.id, detail.dataOne, 7);
        result.size = 2;
        return result;
    }

    private ScriptResult moveSprite(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 7;
        // Layout: child id, row short, column short (size 7). The child is looked up in the
        // target's parent, and an actor sprite (kind -60) forwards to its grid. A value of -2 is
        // replaced through randomBetween. A row or column outside the grid after that is ignored
        // and nothing is selected.
        byte childId = data[offset];
        short row = GameConnection.readShortBigEndian(data, offset + 1);
        short column = GameConnection.readShortBigEndian(data, offset + 3);
        Entity child = target.widget.findChildById(childId);
        if (child != null) {
            GridView grid;
            if (child.kind == -60) {
                grid = ((ActorSprite) child).grid;
            } else {
                grid = (GridView) child;
            }

            // -2 picks a random row or column
            if (row == -2) {
                row = (short) this.game.randomBetween(0, grid.rowCount);
            }

            if (column == -2) {
                column = (short) this.game.randomBetween(0, grid.colCount);
            }

            if (row < grid.rowCount && row >= 0 && column < grid.colCount && column >= 0) {
                grid.selectCell(row, column);
            }
        }

        return result;
    }

    private ScriptResult compareLevel(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Value is 1 when the short operand is at most the player's level, so 30 against level 30
        // gives 1 and 31 gives 0.
        if (GameConnection.readShortBigEndian(data, offset) <= this.player.level) {
            result.value = 1;
        } else {
            result.value = 0;
        }

        result.size = 4;
        return result;
    }

    private ScriptResult commitSelection(Entity target) {
        ScriptResult result = new ScriptResult();
        result.size = 2;
        // The pending request on the parent panel supplies the packet ids, such as the request
        // startScene and startAltScene store there. The one-byte option is the value of the
        // anchored cell when the target has triggerId 1 and an anchored cell. Otherwise -1 is
        // sent.
        PendingRequest request = (PendingRequest) ((Panel) target.widget).userData;
        byte option = -1;
        if (target.triggerId == 1) {
            GridView grid = (GridView) target;
            if (grid.anchorRow >= 0 && grid.anchorCol >= 0) {
                option = (byte) grid.cells[grid.anchorRow][grid.anchorCol].value;
            }
        }

        this.codec.sendRoutedPacket(request.mainId, request.subId, request.type, new byte[] { option });
        return result;
    }

    private static ScriptResult readPosition(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 4;
        // Child id 0 means the target itself; other ids look in the target's parent. Axis 0
        // returns the anchored row and any other axis the anchored column. A missing child leaves
        // value unset.
        byte childId = data[offset];
        byte axis = data[offset + 1];
        Entity child;
        if (childId != 0) {
            child = target.widget.findChildById(childId);
        } else {
            child = target;
        }

        if (child != null) {
            GridView grid;
            if (child.kind == -60) {
                grid = ((ActorSprite) child).grid;
            } else {
                grid = (GridView) child;
            }

            if (axis == 0) {
                result.value = grid.anchorRow;
            } else {
                result.value = grid.anchorCol;
            }
        }

        return result;
    }

    private ScriptResult sendRequest(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Layout: main id, sub id, type (size 7); the routed packet is sent with no payload.
        short mainId = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        short subId = GameConnection.readShortBigEndian(data, cursor);
        byte type = data[cursor + 2];
        this.codec.sendRoutedPacket(mainId, subId, type, null);
        result.size = 7;
        return result;
    }

    private static ScriptResult fillCharacter(Entity target) {
        ScriptResult result = new ScriptResult();
        // Takes the product from the userData of the target panel's action entity, shows its name
        // in text box 1 of panel child 1, and keeps it on that panel.
        ItemData product = (ItemData) ((Entity) ((Panel) target).action).userData;
        Panel panel = (Panel) ((Panel) target).findChildById(1);
        ((TextBox) panel.findChildById(1)).setText(product.name, true);
        panel.userData = product;
        result.size = 2;
        return result;
    }

    private static ScriptResult setFlipped(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Child id 0 means the target; other ids look in its parent, and nothing happens if either
        // is missing. Any nonzero flag byte sets locked to true.
        byte childId = data[offset];
        if (childId == 0) {
            target.locked = data[offset + 1] != 0;
        } else {
            WidgetGroup parent = target.widget;
            if (parent != null) {
                Entity child = parent.findChildById(childId);
                if (child != null) {
                    child.locked = data[offset + 1] != 0;
                }
            }
        }

        result.size = 4;
        return result;
    }

    private ScriptResult sendSelect(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        short id = GameConnection.readShortBigEndian(data, offset);
        // The short id and the choice byte go to EventDispatcher.dispatch; size 5.
        byte choice = data[offset + 2];
        EventDispatcher.dispatch(id, choice);
        result.size = 5;
        return result;
    }

    private static ScriptResult fillFace(Entity target) {
        ScriptResult result = new ScriptResult();
        Panel scene = (Panel) target;
        // Reads a trade offer from the action entity's userData. The product's name goes to label
        // 1 and the product to child 2's userData, while the offer's own id is written at offset 7
        // of children 3, 4 and 5.
        TradeOffer offer = (TradeOffer) ((Entity) scene.action).userData;
        ((TextBubble) scene.findChildById(1)).name = offer.product.name;
        scene.findChildById(2).userData = offer.product;
        Entity child = scene.findChildById(3);
        GameConnection.writeIntBigEndian(offer.id, child.dataOne, 7);
        child = scene.findChildById(4);
        GameConnection.writeIntBigEndian(offer.id, child.dataOne, 7);
        child = scene.findChildById(5);
        GameConnection.writeIntBigEndian(offer.id, child.dataOne, 7);
        result.size = 2;
        return result;
    }

    private static ScriptResult setFrame(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        byte childId = data[offset];
        // Sets the visibility of the target (id 0) or of a child, with any nonzero byte showing
        // it. A target without a parent is a root window and redraws itself; otherwise the parent
        // redraws its whole area.
        if (childId == 0) {
            Entity.setVisibleRecursive(target, data[offset + 1] != 0);
            if (target.widget == null) {
                ((WidgetGroup) target).requestRedraw();
            } else {
                WidgetGroup parent = target.widget;
                short x = target.posX;
                short y = target.screenY;
                short width = target.width;
                short height = target.height;
                parent.requestRedrawAll();
            }
        } else {
            WidgetGroup parent = target.widget;
            if (parent != null) {
                Entity child = parent.findChildById(childId);
                if (child != null) {
                    Entity.setVisibleRecursive(child, data[offset + 1] != 0);
                    short x = child.posX;
                    short y = child.screenY;
                    short width = child.width;
                    short height = child.height;
                    parent.requestRedrawAll();
                }
            }
        }

        result.size = 4;
        return result;
    }

    private ScriptResult sendNotify(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        short id = GameConnection.readShortBigEndian(data, offset);
        // Sends a short packet with the id and no payload; size 4.
        this.codec.sendShortBytes(id, null);
        result.size = 4;
        return result;
    }

    private ScriptResult refreshShop(Entity target) {
        ScriptResult result = new ScriptResult();
        Panel scene = (Panel) target;
        PacketHandler stats = this.player.gameUi;
        // Places the target panel under its anchor button, at the anchor's bottom edge. If the
        // panel would run past the screen bottom, it goes above the anchor instead. With the
        // anchor at 100, height 20, a 60-high panel and a 160-high screen: 120 + 60 > 160, so y =
        // 120 − 20 − 60 = 40. An anchor without data leaves everything unchanged.
        TextButton anchor = (TextButton) scene.action;
        if (anchor.userData != null) {
            short x = anchor.originX;
            short y = (short) (anchor.originY + anchor.height);
            // Show above the anchor when there is no room below it
            scene.moveTo(x, scene.height + y > GameView.screenHeight ? (short) (y - anchor.height - scene.height) : y);
            ItemData info = (ItemData) anchor.userData;
            ((TextBubble) scene.findChildById(1)).name = info.name;
            Entity icon = scene.findChildById(2);
            // Unlike the other fill commands, the id goes at offset 8 here, and the quality byte
            // goes at index 12 of the icon's dataOne.
            GameConnection.writeIntBigEndian(info.id, icon.dataOne, 8);
            icon.dataOne[12] = info.quality;
        }

        result.size = 2;
        return result;
    }

    private static ScriptResult setOffset(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 6;
        // Layout: child id short, scroll short (size 6). Child id 0 requires the target itself to
        // be a WidgetGroup; other ids look in the target's parent.
        short childId = GameConnection.readShortBigEndian(data, offset);
        short scroll = GameConnection.readShortBigEndian(data, offset + 2);
        WidgetGroup container;
        if (childId == 0) {
            container = (WidgetGroup) target;
        } else {
            container = (WidgetGroup) target.widget.findChildById(childId);
        }

        if (container != null) {
            container.scrollOffset = scroll;
            // Each entry is reached through the previous one's parent field and sent message -14
            // with the container's origin offsets. The scroll bar, if any, is then given the same
            // offset so the two agree.
            for (Entity child = container.firstChild; child != null; child = (Entity) child.parent) {
                child.handleMessage(container.originOffsetX, container.originOffsetY, -14, 0, container);
            }

            if (container.scrollBar != null) {
                container.scrollBar.offset = scroll;
            }

            if (container.widget == null) {
                container.requestRedraw();
            } else {
                short x = container.posX;
                short y = container.screenY;
                short width = container.width;
                short height = container.height;
                container.requestRedrawAll();
            }

            return result;
        }

        return result;
    }

    private ScriptResult sendItemData(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Layout: id short, int value (size 8). The value is re-encoded into a 4-byte payload for
        // the short packet.
        short id = GameConnection.readShortBigEndian(data, offset);
        int value = GameConnection.readInt(data, offset + 2);
        byte[] payload = new byte[4];
        GameConnection.writeInt(value, payload, 0);
        this.codec.sendShortBytes(id, payload);
        result.size = 8;
        return result;
    }

    private static ScriptResult fillSkill(Entity target) {
        ScriptResult result = new ScriptResult();
        Panel scene = (Panel) target;
        // The product comes from the active child of the action text box. Its name goes to label
        // 1, its id is written at offset 7 of children 2, 3 and 4, and child 5 keeps the product.
        ItemData product = (ItemData) ((Entity) ((TextBox) scene.action).activeChild).userData;
        ((TextBubble) scene.findChildById(1)).name = product.name;
        Entity child = scene.findChildById(2);
        GameConnection.writeIntBigEndian(product.id, child.dataOne, 7);
        child = scene.findChildById(3);
        GameConnection.writeIntBigEndian(product.id, child.dataOne, 7);
        child = scene.findChildById(4);
        GameConnection.writeIntBigEndian(product.id, child.dataOne, 7);
        scene.findChildById(5).userData = product;
        result.size = 2;
        return result;
    }

    private static ScriptResult fillSkill(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Child id 0 means the target; other ids look in its parent. A pending task referenced by
        // the button is cancelled and its link cleared before value reports the button's state. A
        // missing button leaves value unset.
        short childId = GameConnection.readShortBigEndian(data, offset);
        TextButton button;
        if (childId == 0) {
            button = (TextButton) target;
        } else {
            button = (TextButton) target.widget.findChildById(childId);
        }

        result.size = 4;
        if (button != null) {
            if (button.cacheRef != null) {
                AnimationThread thread = GameScene2.imageCacheA;
                AnimationThread.cancelTask(button.cacheRef);
                button.cacheRef = null;
            }

            result.value = button.state;
        }

        return result;
    }

    private ScriptResult handleKey(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Byte 0 sends message -7 to the session's message handler. Any other byte shows the
        // handler's screen: it is created through spawnEffect when none exists, made visible and
        // activated when hidden, and left alone when already visible. Size 3.
        if (data[offset] == 0) {
            this.session.messageHandler.handleMessage(0, 0, -7, 0, null);
        } else {
            MainMenuScreen holder = this.session.messageHandler;
            if (holder.screen == null) {
                GameView.spawnEffect(91, (byte) 2, (byte) 0, holder, (short) 0);
            } else if (!holder.screen.visible) {
                Entity.setVisibleRecursive(holder.screen, true);
                holder.game.activateWindow(holder.screen, true);
            }
        }

        result.size = 3;
        return result;
    }

    private ScriptResult resetUnit(Entity target) {
        TextButton button = (TextButton) target;
        ScriptResult result = new ScriptResult();
        result.size = 2;
        // Gives the button the player's current command and resets its frame index and pressed
        // flag; size 2.
        button.pendingAction = this.player.currentCommand;
        button.frameIndex = 0;
        button.pressed = false;
        return result;
    }

    private static ScriptResult setHidden(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Only a byte of exactly 1 hides the target, and any other value unhides it; size 3.
        target.hidden = data[offset] == 1;
        result.size = 3;
        return result;
    }

    private ScriptResult sendCode(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Passes the id to EventDispatcher.start; size 4.
        short id = GameConnection.readShortBigEndian(data, offset);
        EventDispatcher.start(id);
        result.size = 4;
        return result;
    }

    private static ScriptResult bindTarget(Entity target) {
        ScriptResult result = new ScriptResult();
        result.size = 2;
        // Copies the target's name, through setName, and its userData to the action entity of its
        // parent panel.
        Entity owner = (Entity) ((Panel) target.widget).action;
        owner.setName(target.name);
        owner.userData = target.userData;
        return result;
    }

    private ScriptResult setSprite(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Source 1 copies the player's display name into the target label, and other sources leave
        // it as it is; size 3.
        byte source = data[offset];
        TextBubble label = (TextBubble) target;
        switch (source) {
            case 1:
                label.name = this.player.displayName;
                break;
            default:
                break;
        }

        result.size = 3;
        return result;
    }

    private ScriptResult sendPhase(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        short id = GameConnection.readShortBigEndian(data, offset);
        // Passes the id to EventDispatcher.stop; size 4.
        EventDispatcher.stop(id);
        result.size = 4;
        return result;
    }

    private ScriptResult setTextFromMap(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Layout: task id short and slot byte (size 5). The list starting at firstMapObject is
        // searched for the node whose left equals the task id. Its x and y arrays at the slot give
        // an item id and a required count, and the label shows owned/required, such as "3/5". No
        // matching node leaves the label unchanged.
        short taskId = GameConnection.readShortBigEndian(data, offset);
        byte slot = data[offset + 2];
        TextBubble label = (TextBubble) target;
        FrameInfo node = this.player.gameUi.firstMapObject;
        while (node != null) {
            if (node.left != taskId) {
                node = node.next;
                continue;
            }

            short itemId = node.xPositions[slot];
            short required = node.yPositions[slot];
            short owned = this.player.gameUi.countItemsOfType(itemId);
            label.name = new StringBuilder(String.valueOf(owned)).append("/").append(required).toString();
            break;
        }

        result.size = 5;
        return result;
    }

    private ScriptResult sendLocation(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Layout: main id, sub id, type, int value, so size is 2 + 2 + 2 + 1 + 4 = 11.
        short mainId = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        short subId = GameConnection.readShortBigEndian(data, cursor);
        cursor += 2;
        byte type = data[cursor];
        int value = GameConnection.readInt(data, cursor + 1);
        byte[] payload = new byte[4];
        GameConnection.writeInt(value, payload, 0);
        this.codec.sendRoutedPacket(mainId, subId, type, payload);
        result.size = 11;
        return result;
    }

    private ScriptResult sendMessage(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 4;
        // Reads the amount from text box 10 of the target's parent. An empty field shows an error
        // dialog with the box's text. Otherwise a 7-byte payload is sent: the item's frameWidth
        // short, its slot byte and the amount int. Non-numeric text makes parseInt throw
        // NumberFormatException. The sub id short is the only operand (size 4).
        Panel scene = (Panel) target.widget;
        GroundItem item = (GroundItem) ((TextBubble) scene.findChildById(1)).userData;
        TextBox input = (TextBox) scene.findChildById(10);
        if (input.name.length() == 0) {
            MessageDialog.showInSlot("\u51fa\u9519\u5566", input.text, (byte) -1);
        } else {
            short subId = GameConnection.readShortBigEndian(data, offset);
            int amount = Integer.parseInt(input.name);
            byte[] payload = new byte[7];
            GameConnection.writeShort(item.frameWidth, payload, 0);
            payload[2] = item.slot;
            GameConnection.writeInt(amount, payload, 3);
            this.codec.sendRoutedPacket((short) 0, subId, (byte) 1, payload);
        }

        return result;
    }

    private ScriptResult sendBuffer(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Layout: main id, sub id, type, length byte, payload (size length + 8). The length is a
        // signed byte, so payloads hold at most 127 bytes.
        short mainId = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        short subId = GameConnection.readShortBigEndian(data, cursor);
        cursor += 2;
        byte type = data[cursor];
        byte length = data[cursor + 1];
        byte[] payload = new byte[length];
        System.arraycopy(data, cursor + 2, payload, 0, length);
        this.codec.sendRoutedPacket(mainId, subId, type, payload);
        result.size = length + 8;
        return result;
    }

    private ScriptResult sendQuantity(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 4;
        Panel scene = (Panel) target.widget;
        // The parsed amount is cast to short, so 70000 becomes 4464. It must lie between 1 and the
        // item's count; then the id and amount are sent and the dialog is disposed. Otherwise an
        // error dialog with fixed text is shown.
        ItemData item = (ItemData) ((TextBubble) scene.findChildById(1)).userData;
        TextBox input = (TextBox) scene.findChildById(10);
        if (input.name.length() == 0) {
            MessageDialog.showInSlot("\u51fa\u9519\u5566", input.text, (byte) -1);
        } else {
            short amount = (short) Integer.parseInt(input.name);
            if (amount > 0 && amount <= item.count) {
                byte[] payload = new byte[6];
                short subId = GameConnection.readShortBigEndian(data, offset);
                GameConnection.writeInt(item.id, payload, 0);
                GameConnection.writeShort(amount, payload, 4);
                this.codec.sendRoutedPacket((short) 0, subId, (byte) 1, payload);
                scene.dispose();
            } else {
                MessageDialog.showInSlot("\u51fa\u9519\u5566", "\u8bf7\u8f93\u5165\u5408\u7406\u7684\u6570\u91cf", (byte) -1);
            }
        }

        return result;
    }

    private static ScriptResult walkChildren(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Follows a window id and depth path the same way triggerTarget does, then opens an
        // InputDialog on the text box reached; size depth + 5.
        short sceneId = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        Panel scene = GameView.engine.findWindow(sceneId);
        byte depth = data[cursor];
        cursor++;
        Entity node = scene;
        for (int index = 0; index < depth; index++) {
            node = ((WidgetGroup) node).findChildById(data[cursor]);
            cursor++;
        }

        new InputDialog((TextBox) node);
        result.size = depth + 5;
        return result;
    }

    private ScriptResult searchItems(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 4;
        Panel scene = (Panel) target.widget;
        Entity keywordField = scene.findChildById(10);
        Entity firstFilter = scene.findChildById(11);
        Entity secondFilter = scene.findChildById(12);
        Entity thirdFilter = scene.findChildById(13);
        Entity lowerField = scene.findChildById(14);
        Entity upperField = scene.findChildById(15);
        // The keyword field's text is trimmed, and a fixed placeholder string counts as an empty
        // keyword.
        String keyword = keywordField.name.trim();
        if (keyword.equals("\u5173\u952e\u5b57")) {
            keyword = "";
        }

        byte lower = -1;
        byte first = -1;
        byte second = -1;
        byte third = -1;
        byte upper;
        // The parse order matters: if any step throws, values set before it stay and upper becomes
        // -1. Bad text in the lower field leaves lower at -1 while the three filter bytes keep
        // what was read. lower and upper are parsed ints cast to byte.
        try {
            first = ((byte[]) firstFilter.userData)[0];
            second = ((byte[]) secondFilter.userData)[0];
            third = ((byte[]) thirdFilter.userData)[0];
            lower = (byte) Integer.parseInt(lowerField.name);
            upper = (byte) Integer.parseInt(upperField.name);
        } catch (Exception e) {
            // Only with debugLog set are the exception and its stack trace sent as a chat message
            // and printed.
            if (GameView.debugLog) {
                StackTraceElement[] stackTrace = e.getStackTrace();
                String message = "On_SearchSellItem:" + e.toString() + ":==>";
                for (int index = 0; index < stackTrace.length; index++) {
                    message = new StringBuilder(String.valueOf(message)).append(stackTrace[index].getClassName()).append(".")
                            .append(stackTrace[index].getMethodName()).append("()[").append(stackTrace[index].getLineNumber())
                            .append("].").toString();
                }

                GameScene2.mapView.gameUi.sendChatMessage(message, 0);
                System.err.println(message);
            }

            upper = -1;
        }

        // Payload: three filter bytes, lower, upper, then the keyword as UTF-16 with room for a
        // 2-byte terminator, so an empty keyword gives 7 bytes.
        byte[] payload = new byte[keyword.length() * 2 + 5 + 2];
        payload[0] = first;
        payload[1] = second;
        payload[2] = third;
        payload[3] = lower;
        payload[4] = upper;
        GameConnection.writeUnicodeString(keyword, payload, 5);
        short subId = GameConnection.readShortBigEndian(data, offset);
        this.codec.sendRoutedPacket((short) 0, subId, (byte) 1, payload);
        return result;
    }

    private ScriptResult setLevelTag(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Stores the operand byte as the player's level tag; size 3.
        byte tagValue = data[offset];
        this.player.levelTag = tagValue;
        result.size = 3;
        return result;
    }

    private static ScriptResult setTint(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Child id short (0 means the target, else a child of its parent) and a style byte are
        // passed to TextStyler.apply; size 5.
        short childId = GameConnection.readShortBigEndian(data, offset);
        byte style = data[offset + 2];
        result.size = 5;
        if (childId == 0) {
            TextStyler.apply((TextBox) target, (int) style);
        } else {
            TextStyler.apply((TextBox) target.widget.findChildById(childId), (int) style);
        }

        return result;
    }

    private ScriptResult setPosition(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Layout: map id int, x short, y short, so size is 2 + 4 + 2 + 2 = 10.
        result.size = 10;
        int mapId = GameConnection.readInt(data, offset);
        int cursor = offset + 4;
        this.gotoPosition(mapId, GameConnection.readShortBigEndian(data, cursor), GameConnection.readShortBigEndian(data, cursor + 2));
        return result;
    }

    private static ScriptResult moveToSprite(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Layout: dx, dy, anchor window id, depth byte, path (size depth + 9). The anchor window
        // is polled up to 15 more times with 200 ms pauses, about 3 s in all, blocking the calling
        // thread. The path bytes are counted in size even when the anchor never appears.
        short dx = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        short dy = GameConnection.readShortBigEndian(data, cursor);
        cursor += 2;
        short sceneId = GameConnection.readShortBigEndian(data, cursor);
        cursor += 2;
        Entity anchor = GameView.engine.findWindow(sceneId);
        // Wait for the anchor scene to appear
        for (int attempt = 0; anchor == null && attempt < 15; attempt++) {
            anchor = GameView.engine.findWindow(sceneId);
            GameView.sleepQuietly(200);
        }

        byte depth = data[cursor];
        cursor++;
        if (anchor != null) {
            for (int index = 0; index < depth; index++) {
                anchor = ((WidgetGroup) anchor).findChildById(data[cursor]);
                cursor++;
            }

            // The target must be a Panel. Its position and each related edge, origin and offset
            // field are set from the anchor's origin plus dx and dy, so they stay consistent. An
            // anchor at (40, 60) with dx 10 and dy −5 puts it at (50, 55), and the right and
            // bottom edges add its width and height.
            target.initX = (short) (anchor.originX + dx);
            target.initY = (short) (anchor.originY + dy);
            target.originX = target.posX = target.initX;
            target.originY = target.posY = target.initY;
            ((Panel) target).clipLeft = target.posX;
            ((Panel) target).clipTop = target.posY;
            ((Panel) target).clipRight = target.posX + target.width;
            ((Panel) target).bottomEdge = target.posY + target.height;
            target.screenY = target.posY;
            ((Panel) target).originX3 = target.posX;
            ((Panel) target).originY3 = ((Panel) target).bottomY = target.posY;
            ((Panel) target).offsetY = target.initY;
            ((Panel) target).offsetX = target.initX;
        }

        result.size = depth + 9;
        return result;
    }

    private ScriptResult setCoords(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Layout: map id int, NPC id short (size 8); the values go to gotoMap.
        result.size = 8;
        this.gotoMap(GameConnection.readInt(data, offset), GameConnection.readShortBigEndian(data, offset + 4));
        return result;
    }

    private ScriptResult startScene(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 7;
        // In confirm mode 0 the connection is first put into its waiting state.
        if (AppContext.current.options.confirmMode == 0) {
            this.codec.setWaiting(true);
        }

        // The request (main id, sub id, type) is stored on the target, on the new window and on
        // its option grid. Layout file 131 is built into a window tree, sent message -5 before and
        // after the request is attached, and activated. Without the layout file only the request
        // on the target is stored.
        PendingRequest request = new PendingRequest();
        request.mainId = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        request.subId = GameConnection.readShortBigEndian(data, cursor);
        request.type = data[cursor + 2];
        target.userData = request;
        byte[] layout = GameView.loadFileById(131, (byte) 9);
        if (layout != null) {
            Panel scene = (Panel) this.session.readWindowTree(layout, 1, null, null).entity;
            scene.handleMessage(0, 0, -5, 0, null);
            scene.userData = request;
            ((GridView) scene.findChildById(1)).userData = request;
            scene.handleMessage(0, 0, -5, 0, null);
            this.session.activateWindow(scene, true);
        }

        return result;
    }

    private ScriptResult gotoDoor(byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        // Layout: map id int, door id short (size 8); the values go to enterDoor.
        result.size = 8;
        this.enterDoor(GameConnection.readInt(data, offset), GameConnection.readShortBigEndian(data, offset + 4));
        return result;
    }

    private ScriptResult startAltScene(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 7;
        // Same as startScene, but it builds layout file 132 and does not put the connection into
        // the waiting state.
        PendingRequest request = new PendingRequest();
        request.mainId = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        request.subId = GameConnection.readShortBigEndian(data, cursor);
        request.type = data[cursor + 2];
        target.userData = request;
        byte[] layout = GameView.loadFileById(132, (byte) 9);
        if (layout != null) {
            Panel scene = (Panel) this.session.readWindowTree(layout, 1, null, null).entity;
            scene.handleMessage(0, 0, -5, 0, null);
            scene.userData = request;
            ((GridView) scene.findChildById(1)).userData = request;
            scene.handleMessage(0, 0, -5, 0, null);
            this.session.activateWindow(scene, true);
        }

        return result;
    }

    private static ScriptResult readCount(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 6;
        // Layout: scene id and child id shorts (size 6). A positive scene id looks in that window,
        // and otherwise in the target's parent. Value is the child's name parsed as an int, and
        // non-numeric text throws NumberFormatException.
        short sceneId = GameConnection.readShortBigEndian(data, offset);
        short childId = GameConnection.readShortBigEndian(data, offset + 2);
        if (target.widget != null) {
            WidgetGroup parent = target.widget;
        }

        WidgetGroup container;
        if (sceneId > 0) {
            container = GameView.engine.findWindow(sceneId);
        } else {
            container = target.widget;
        }

        if (container != null) {
            result.value = Integer.parseInt(container.findChildById(childId).name);
        }

        return result;
    }

    private static ScriptResult setText(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 8;
        short sceneId = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        short childId = GameConnection.readShortBigEndian(data, cursor);
        // Sets the child's name to the decimal text of the short, so -3 becomes "-3".
        short value = GameConnection.readShortBigEndian(data, cursor + 2);
        if (target.widget != null) {
            WidgetGroup parent = target.widget;
        }

        WidgetGroup container;
        if (sceneId > 0) {
            container = GameView.engine.findWindow(sceneId);
        } else {
            container = target.widget;
        }

        if (container != null) {
            ((TextBubble) container.findChildById(childId)).setName(String.valueOf(value));
        }

        return result;
    }

    private static ScriptResult clampValue(Entity target, byte[] data, int offset) {
        ScriptResult result = new ScriptResult();
        result.size = 8;
        short sceneId = GameConnection.readShortBigEndian(data, offset);
        int cursor = offset + 2;
        short childId = GameConnection.readShortBigEndian(data, cursor);
        short delta = GameConnection.readShortBigEndian(data, cursor + 2);
        // The default container is the target's parent, or the target itself when it has no
        // parent; a positive scene id overrides both. The new value is the name plus delta,
        // limited to 1 through the label item's maxMp − 1. "5" plus 10 with maxMp 8 gives 7, and
        // "5" minus 9 gives 1.
        WidgetGroup container = (WidgetGroup) (target.widget == null ? target : target.widget);
        if (sceneId > 0) {
            container = GameView.engine.findWindow(sceneId);
        }

        if (container != null) {
            TextBubble label = (TextBubble) container.findChildById(childId);
            GroundItem item = (GroundItem) label.userData;
            label.setName(String.valueOf(Math.min(Math.max(Integer.parseInt(label.name) + delta, 1), item.maxMp - 1)));
        }

        return result;
    }

    protected final int runScript(Entity target, byte[] data, int param, short tag) {
        // Runs commands from offset 0, each starting where the previous one's size ends, and
        // returns the last command's value. A null result returns 0 at once, because value is only
        // taken from a result after the loop.
        int value = 0;
        ScriptResult result = null;
        for (int offset = 0; offset < data.length; offset += result.size) {
            result = this.runCommand(target, data, param, tag, offset);
            if (result == null) {
                return value;
            }
        }

        value = result.value;
        return value;
    }

    protected final ScriptResult runRange(Entity target, byte[] data, int start, int length, int param, short tag) {
        ScriptResult result = null;
        int end;
        // A positive length limits the range to start + length; zero or a negative length runs to
        // the end of data. Returns the last result, or null when a command fails or the range is
        // empty.
        if (length > 0) {
            end = length + start;
        } else {
            end = data.length;
        }

        for (; start < end; start += result.size) {
            result = this.runCommand(target, data, param, tag, start);
            if (result == null) {
                break;
            }
        }

        return result;
    }

    public final void gotoMap(int mapId, short npcId) {
        // In player state 8, requests are ignored entirely. Otherwise the current action and
        // target are dropped, and auto mode 1 has its controller stopped, so scripted movement
        // takes over.
        if (this.player.state != 8) {
            this.player.cancelAction();
            this.player.clearTarget();
            if (this.player.autoMode == 1) {
                this.player.autoController.stop();
            }

            // On another map a route is planned with the NPC id in step and the map id in min; a
            // null route shows a fixed message, and otherwise the route starts. On the same map
            // the NPC is contacted through sendThrottled when the player is within its levelA and
            // levelB tiles on each axis. A player at (10, 10) reaches an NPC at (12, 9) with
            // levelA 2 and levelB 1. Otherwise the player walks to it.
            if (this.player.mapId != mapId) {
                Position destination = new Position();
                destination.step = npcId;
                destination.min = mapId;
                this.player.planRoute(destination, this.player.mapId, mapId);
                if (this.player.route == null) {
                    MessageDialog.showInSlot("\u63d0\u793a", "\u76ee\u7684\u5730\u56fe\u65e0\u6cd5\u5230\u8fbe", (byte) -1);
                } else {
                    this.player.startRoute();
                }
            } else {
                PlayerRecord npc = this.game.findItemById(npcId);
                if (npc != null) {
                    if (Math.abs(this.player.tileX - npc.left) <= npc.levelA && Math.abs(this.player.tileY - npc.top) <= npc.levelB) {
                        this.codec.sendThrottled(npc, null);
                    } else {
                        this.player.walkTo(npc.left, npc.top, (byte) 2, null, npc);
                        this.player.setAction(this.player.walkAction);
                        this.player.moveState = 1;
                    }
                }
            }
        }
    }

    public final void gotoPosition(int mapId, short x, short y) {
        if (this.player.state != 8) {
            this.player.cancelAction();
            this.player.clearTarget();
            if (this.player.autoMode == 1) {
                this.player.autoController.stop();
            }

            // Step -1 marks a coordinate destination, with x in min and y in max. On the same map
            // the player walks straight to the point with mode 0.
            if (this.player.mapId != mapId) {
                Position destination = new Position();
                destination.step = -1;
                destination.min = x;
                destination.max = y;
                this.player.planRoute(destination, this.player.mapId, mapId);
                if (this.player.route == null) {
                    MessageDialog.showInSlot("\u63d0\u793a", "\u76ee\u7684\u5730\u56fe\u65e0\u6cd5\u5230\u8fbe", (byte) -1);
                } else {
                    this.player.startRoute();
                    this.player.setAction(this.player.walkAction);
                    this.player.moveState = 1;
                }
            } else {
                this.player.walkTo(x, y, (byte) 0, null, null);
                this.player.setAction(this.player.walkAction);
                this.player.moveState = 1;
            }
        }
    }

    public final void enterDoor(int mapId, short doorId) {
        // Uses the same state 8 guard and reset steps as gotoMap.
        if (this.player.state != 8) {
            this.player.cancelAction();
            this.player.clearTarget();
            if (this.player.autoMode == 1) {
                this.player.autoController.stop();
            }

            // On the same map, the door table is loaded on first use and searched for the entry
            // whose left equals the door id, and the player walks to its right and bottom fields.
            // An unknown door does nothing. On another map a route is planned with step -2 and the
            // door id in min.
            if (this.player.mapId == mapId) {
                if (WorldData.doors == null) {
                    WorldData.loadDoors();
                }

                FrameBox door = null;
                for (int index = 0; index < WorldData.doors.length; index++) {
                    if (WorldData.doors[index].left == doorId) {
                        door = WorldData.doors[index];
                        break;
                    }
                }

                if (door != null) {
                    this.player.walkTo(door.right, door.bottom, (byte) 0, this.player, door);
                    this.player.setAction(this.player.walkAction);
                    this.player.moveState = 1;
                }

                return;
            }

            Position destination = new Position();
            destination.step = -2;
            destination.min = doorId;
            this.player.planRoute(destination, this.player.mapId, mapId);
            if (this.player.route == null) {
                MessageDialog.showInSlot("\u63d0\u793a", "\u76ee\u7684\u5730\u56fe\u65e0\u6cd5\u5230\u8fbe", (byte) -1);
            } else {
                this.player.startRoute();
                this.player.setAction(this.player.walkAction);
                this.player.moveState = 1;
            }
        }
    }
}
