import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas {

    static Random random = new Random();
    static ThiefMIDlet midlet;
    static int[] cameraState = new int[29];
    static boolean fadeActive;
    static boolean stateFlag;
    static Image[] images;
    static byte[][] layerHeaders;
    static byte animState2;
    static int[] tileFlags;
    static byte[] tileTypes;
    static int tileSize = 16;
    static byte[][][] animFrames2 = new byte[4][][];
    static int[] flags;
    static int[] actors;
    static int[] enemyData;
    static int actorCursor;
    static int bonusLevel;

    // Updates every actor record except the player's (18 ints each): steps its animation,
    // moves it, inspects the surrounding tiles, picks the next action and settles it on the ground.
    void updateSprites() {
        // Walks the actor records from the last one down to index 18, so record 0 (the player) is
        // never updated here. The loop stops only when the index reaches exactly 0, so
        // actors.length must be a multiple of 18.
        for (int actor = actors.length - 18; actor != 0; actor -= 18) {
            int type = actors[actor + 3];
            // Frame count of the current action. Actions 9, 17 and 10 compare the frame index
            // against it to hold on, or stop at, that frame.
            int temp = frameCount(animFrames2[type], actors[actor + 4]);
            boolean skipDefaultMove = false;
            int speed = 1;
            // While bit 0x10000000 is set, the whole record is frozen: no animation, movement or
            // decisions. The case 15 hit code clears this bit on the record whose index is in the
            // low 16 bits of actors[6].
            if ((actors[actor + 0] & 0x10000000) == 0) {
                // advance the animation frame of the current action
                switch (actors[actor + 4] & 255) {
                    default:
                        break;

                    case 0:
                    case 6:
                    case 7:
                        // Odd frames are skipped, so these actions animate at half rate.
                        if ((ThiefMIDlet.frameCounter & 1) == 0)
                            actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                        break;

                    case 1:
                    case 4:
                    case 5:
                        actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                        break;

                    case 2:
                        actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                        if (actors[actor + 5] == 0) {
                            // When the turn action ends, the facing bit is flipped. The actor then
                            // goes back to action 0, and field 16 is set to -1 so the queued
                            // follow-up in field 17 is applied further down.
                            actors[actor + 4] ^= 256;
                            actors[actor + 4] = actors[actor + 4] & -256 | 0;
                            actors[actor + 16] = -1;
                            break;
                        }
                        skipDefaultMove = true;
                        break;

                    case 3:
                        speed = 2;
                        actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                        break;

                    case 8:
                        if ((ThiefMIDlet.frameCounter & 1) == 0) {
                            actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                            if (actors[actor + 5] == 0)
                                actors[actor + 4] = actors[actor + 4] & -256 | 0;
                        }
                        skipDefaultMove = true;
                        break;

                    case 9:
                        if (actors[actor + 5] != temp)
                            actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                        skipDefaultMove = true;
                        break;
                }
                // Type 1 actors have extra actions above 9. Their numbers are shared with type 2,
                // so each type is switched on separately.
                if (actors[actor + 3] == 1 && (actors[actor + 4] & 255) > 9)
                    switch (actors[actor + 4] & 255) {
                        case 10:
                            if ((ThiefMIDlet.frameCounter & 1) != 0)
                                break;
                            // Flag 2048 is the direction of a ping-pong animation. Frames play
                            // forward until the last frame, then backward until frame 0, where the
                            // action drops back to 0.
                            if ((actors[actor + 0] & 2048) != 0) {
                                actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                                if (actors[actor + 5] == temp)
                                    actors[actor + 0] &= -2049;
                                break;
                            }
                            actors[actor + 5] = stepFrameBack(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                            if (actors[actor + 5] == 0) {
                                actors[actor + 0] |= 2048;
                                actors[actor + 4] = actors[actor + 4] & -256 | 0;
                            }
                            break;

                        case 12:
                            if ((ThiefMIDlet.frameCounter & 1) == 0)
                                actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                            break;

                        case 13:
                            speed = 1;
                            actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                            break;

                        case 11:
                            actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                            if (actors[actor + 5] == 0) {
                                // Flag 0x2000 marks the alternate stance. Once it is set, the
                                // first three entries of actionsTable row 1 map to actions 12, 13
                                // and 14 instead of 0, 1 and 2.
                                actors[actor + 0] |= 0x2000;
                                actors[actor + 4] = actors[actor + 4] & -256 | 12;
                                actors[actor + 16] = -1;
                                break;
                            }
                            skipDefaultMove = true;
                            break;

                        case 14:
                            actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                            if (actors[actor + 5] == 0) {
                                actors[actor + 4] ^= 256;
                                actors[actor + 4] = actors[actor + 4] & -256 | 12;
                                actors[actor + 16] = -1;
                            }
                            skipDefaultMove = true;
                            break;

                        case 15:
                            actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                            // The hit lands on frames whose low nibble is 3, only while this actor
                            // has 0x80000 set and the player is not already in action 9. It can
                            // repeat on any later frame whose low nibble is 3 while the action
                            // lasts.
                            if ((actors[actor + 5] & 0xf) == 3 && (actors[actor + 0] & 0x80000) != 0 && (actors[4] & 255) != 9) {
                                // Forces the player into action 8 from frame 0 and points the
                                // camera at the player's position through fields 10 and 11.
                                actors[4] = actors[4] & -256 | 8;
                                actors[5] = 0;
                                actors[0] &= 0xfe240249;
                                // If the player was bound to an enemyData record (index in the low
                                // 16 bits of cameraState[26]), that binding is released on both
                                // sides.
                                if ((actors[0] & 0x200000) != 0) {
                                    actors[0] &= 0xffdfffff;
                                    enemyData[(cameraState[26] & 65535) + 0] &= -9;
                                    cameraState[9] = -10000;
                                }
                                if ((actors[0] & 0x4000000) != 0) {
                                    actors[0] &= 0xfbffffff;
                                    actors[(actors[6] & 65535) + 0] &= 0xefffffff;
                                }
                                animState2 = 48;
                                actorCursor = 0;
                                midlet.playTrack(1);
                                actors[0] |= 0x2000000;
                                actors[10] = actors[1];
                                actors[11] = actors[2];
                                // Player field 15 packs hp in the low nibble and lives in the next
                                // nibble. For example, 0x32 is 3 lives and 2 hp.
                                int hp = actors[15] & 0xf;
                                int lives = (actors[15] & 0xf0) >> 4;
                                // With 0 lives no damage is applied at all.
                                if (lives > 0) {
                                    hp -= actors[actor + 15] & 65535;
                                    // An underflow costs a life and refills hp to 15. For example,
                                    // hp 2, lives 3 and damage 4 give 0x2F, and the player
                                    // switches to action 9.
                                    if (hp < 0) {
                                        hp = 15;
                                        lives--;
                                        actors[4] = actors[4] & -256 | 9;
                                        actors[5] = 0;
                                    }
                                    actors[15] = (lives << 4) + hp;
                                    bonusLevel = lives;
                                }
                            }
                            // When the attack animation wraps to frame 0, the actor returns to
                            // action 12. Field 16 is set to 0 rather than -1, so no queued action
                            // is started.
                            if (actors[actor + 5] == 0) {
                                actors[actor + 16] = 0;
                                actors[actor + 4] = actors[actor + 4] & -256 | 12;
                            }
                            break;

                        case 16:
                            if ((ThiefMIDlet.frameCounter & 1) == 0) {
                                actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                                if (actors[actor + 5] == 0)
                                    actors[actor + 4] = actors[actor + 4] & -256 | 12;
                            }
                            skipDefaultMove = true;
                            break;

                        case 17:
                            if (actors[actor + 5] != temp)
                                actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                            skipDefaultMove = true;
                            break;

                        case 18:
                            actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                            if (actors[actor + 5] == 0) {
                                actors[actor + 4] = actors[actor + 4] & -256 | 0;
                                actors[actor + 0] = actors[actor + 0] & -8193;
                                actors[actor + 16] = -1;
                            } else {
                                skipDefaultMove = true;
                            }
                            break;
                    }
                if (actors[actor + 3] == 2 && (actors[actor + 4] & 255) > 9)
                    switch (actors[actor + 4] & 255) {
                        case 10:
                            if ((actors[actor + 0] & 0x40000) != 0) {
                                actors[actor + 5] = stepFrame(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                                if (actors[actor + 5] == temp)
                                    actors[actor + 0] &= 0xfffbffff;
                            } else {
                                actors[actor + 5] = stepFrameBack(animFrames2[type], actors[actor + 4], actors[actor + 5]);
                                if (actors[actor + 5] == 0)
                                    actors[actor + 0] |= 0x40000;
                            }
                            break;
                    }
                if (!skipDefaultMove) {
                    // Positions are 8.8 fixed point (256 units per tile). Speed 1 gives 64 units,
                    // a quarter tile per update, and speed 2 gives 96.
                    int size = 128 * (speed + 1) / 4;
                    // Turns facing bit 8 into +1 for right and -1 for left.
                    int sign = 1 - ((((actors[actor + 4] & 256) >> 8) & 1) << 1);
                    int dir = size * sign;
                    // Actions 1, 3 and, for type 1, 13 move horizontally only. Actions 4 and 5
                    // also move a quarter tile up or down, giving the diagonal ladder movement.
                    if ((actors[actor + 4] & 255) == 1 || (actors[actor + 4] & 255) == 3 || type == 1 && (actors[actor + 4] & 255) == 13)
                        actors[actor + 1] += dir;
                    else
                    if ((actors[actor + 4] & 255) == 4) {
                        actors[actor + 1] += dir;
                        actors[actor + 2] -= 64;
                    } else
                    if ((actors[actor + 4] & 255) == 5) {
                        actors[actor + 1] += dir;
                        actors[actor + 2] += 64;
                    }
                }
                // Row-major tile index. x>>8 is the column, y>>8 the row, and cameraState[11] is
                // the row width.
                int tileIdx = (actors[actor + 1] >> 8) + cameraState[11] * (actors[actor + 2] >> 8);
                // Same sign as above, derived from the same facing bit: (bit 8 shifted by 7) & 2
                // is 0 or 2, giving +1 or -1.
                int dir = 1 - ((actors[actor + 4] >> 7) & 2);
                // Neighbour lookups outside the map read as tile type 0. Only the index range is
                // checked, so a column step off the row edge wraps into the adjacent row.
                byte frontTile = tileIdx + dir < 0 || tileIdx + dir >= tileTypes.length ? 0 : tileTypes[tileIdx + dir];
                if (tileIdx - cameraState[11] >= 0 && tileIdx - cameraState[11] < tileTypes.length) {
                    byte aboveTile = tileTypes[tileIdx - cameraState[11]];
                }
                byte frontAboveTile = tileIdx + dir - cameraState[11] < 0 || tileIdx + dir - cameraState[11] >= tileTypes.length ? 0 : tileTypes[tileIdx + dir - cameraState[11]];
                byte frontBelowTile = tileIdx + dir + cameraState[11] < 0 || tileIdx + dir + cameraState[11] >= tileTypes.length ? 0 : tileTypes[tileIdx + dir + cameraState[11]];
                byte behindAboveTile = tileIdx - dir - cameraState[11] < 0 || tileIdx - dir - cameraState[11] >= tileTypes.length ? 0 : tileTypes[tileIdx - dir - cameraState[11]];
                byte behindBelowTile = tileIdx - dir + cameraState[11] < 0 || tileIdx - dir + cameraState[11] >= tileTypes.length ? 0 : tileTypes[tileIdx - dir + cameraState[11]];
                // Types 16 to 20 are ladder tiles. Types 17 and 18 are the ladder ends, and 19 and
                // 20 the gap ends, as used by the checks below.
                boolean onLadder = tileTypes[tileIdx] == 16 || tileTypes[tileIdx] == 18 || tileTypes[tileIdx] == 17 || tileTypes[tileIdx] == 20 || tileTypes[tileIdx] == 19;
                // Bit 1 of field 0 means the actor is on a ladder.
                boolean airborne = (actors[actor + 0] & 1) != 0;
                // Decides whether a walk or run started on a ladder becomes an up move (4). The
                // line below decides a down move (5).
                boolean ladderBehindFront = airborne && onLadder && (frontAboveTile == 16 || frontAboveTile == 18 || frontAboveTile == 20 || behindBelowTile == 16 || behindBelowTile == 17 || behindBelowTile == 19);
                boolean ladderBehind = airborne && onLadder && (frontBelowTile == 16 || frontBelowTile == 17 || frontBelowTile == 19 || behindAboveTile == 16 || behindAboveTile == 18 || behindAboveTile == 20);
                boolean turnFront = tileTypes[tileIdx] == 18;
                boolean turnBehind = tileTypes[tileIdx] == 17;
                boolean jumpGapFromRightLadder = tileTypes[tileIdx] == 20;
                boolean jumpGapFromLeftLadder = tileTypes[tileIdx] == 19;
                boolean winTriggerAway = (actors[actor + 0] & 1) == 0 && frontTile == 15;
                boolean facingRight = ((actors[actor + 4] >> 8) & 1) == 0;
                boolean facingLeft = !facingRight;
                int laneFrontWall = actors[actor + 1] & ~255;
                if (((actors[actor + 4] >> 8) & 1) == 0)
                    laneFrontWall += tileSize;
                else
                    laneFrontWall += (tileSize << 4) - tileSize;
                int laneBehindWall = actors[actor + 1] & ~255;
                if (((actors[actor + 4] >> 8) & 1) == 0)
                    laneBehindWall += (tileSize << 4) - tileSize;
                else
                    laneBehindWall += tileSize;
                int nextStateToTrigger = -1;
                int nextActionToTrigger = -1;
                // Steps off a gap end onto the ladder below only once the sub-tile x has passed
                // 120 of 256, (16-1)<<3, about the middle of the tile.
                if (!skipDefaultMove && (actors[actor + 0] & 1) == 0 && jumpGapFromRightLadder && frontBelowTile == 16 && actors[actor + 1] >= (actors[actor + 1] & ~255) + (tileSize - 1 << 3)) {
                    nextStateToTrigger = 5;
                    skipDefaultMove = true;
                }
                if (!skipDefaultMove && (actors[actor + 0] & 1) == 0 && jumpGapFromLeftLadder && frontAboveTile == 16) {
                    nextStateToTrigger = 4;
                    skipDefaultMove = true;
                }
                // Leaving a ladder at its end while moving up. Bit 1 is cleared, bits 2 and 4 are
                // set, and the position is snapped to x 120 and y 240 within the tile, so the
                // actor lands on the floor.
                if (!skipDefaultMove && (actors[actor + 0] & 1) != 0 && (turnFront || jumpGapFromRightLadder) && (actors[actor + 4] & 255) == 4) {
                    nextStateToTrigger = 1;
                    skipDefaultMove = true;
                    actors[actor + 0] = actors[actor + 0] & -2 | 2;
                    actors[actor + 0] |= 4;
                    ladderBehindFront = ladderBehind = false;
                    actors[actor + 1] = (actors[actor + 1] & ~255) + 120;
                    actors[actor + 2] = (actors[actor + 2] & ~255) + 240;
                }
                // The downward exit waits until the actor is in the lower half of the tile,
                // sub-tile y ≥ 128 (16<<3).
                if (!skipDefaultMove && ladderBehind && (turnBehind || jumpGapFromLeftLadder) && actors[actor + 2] >= (actors[actor + 2] & ~255) + (tileSize << 3)) {
                    nextStateToTrigger = 1;
                    skipDefaultMove = true;
                    actors[actor + 0] = actors[actor + 0] & -2 | 2;
                    actors[actor + 0] |= 4;
                    ladderBehindFront = ladderBehind = false;
                }
                // Field 8 is the per-actor timer for the current behaviour. It is frozen while
                // 0x200000 is set.
                if ((actors[actor + 0] & 0x200000) == 0)
                    actors[actor + 8]++;
                boolean idleDue = false;
                // Field 12 packs a minimum (low 16 bits) and a maximum (high 16 bits) in tens of
                // updates. Idling can start once the timer passes the minimum.
                if (actors[actor + 16] != 7 && actors[actor + 8] > (actors[actor + 12] & 65535) * 10)
                    idleDue = true;
                // Between minimum and maximum, each update fires with chance 1/remaining, so
                // idling is certain by the maximum. For example, min 3 and max 5 give a window
                // from 30 to 50 updates. With max ≤ min it fires as soon as the minimum passes.
                int delayCycle = ((actors[actor + 12] >> 16 & 65535) - (actors[actor + 12] & 65535)) * 10;
                if (idleDue && delayCycle > 0) {
                    int remaining = (actors[actor + 12] >> 16 & 65535) * 10 - actors[actor + 8];
                    if (remaining > 0)
                        idleDue = randomInt(remaining) == 0;
                    else
                        idleDue = true;
                }
                boolean stunned = false;
                // Field 13's low 16 bits, times 10, bound how long the idle state 7 lasts before
                // stunned is set.
                if (actors[actor + 16] == 7 && actors[actor + 8] > (actors[actor + 13] & 65535) * 10)
                    stunned = true;
                // Global flag 512 keeps every actor's 0x100 flag set for as long as it is on.
                if ((flags[0] & 512) != 0)
                    actors[actor + 0] |= 256;
                // Flag 0x80 pushes the actor into behaviour 7 once. Setting field 7 to 7 stops
                // this from repeating.
                if (!skipDefaultMove && (actors[actor + 0] & 0x80) != 0 && actors[actor + 7] != 7) {
                    actors[actor + 7] = 7;
                    actors[actor + 8] = 0;
                    skipDefaultMove = true;
                }
                // Flag 0x1000 is a one-shot trigger. It is cleared here, and the actor either
                // turns toward the camera target x in actors[10] or just walks.
                if (!skipDefaultMove && (actors[actor + 0] & 0x1000) != 0) {
                    if (actors[10] > actors[actor + 1] && facingLeft || actors[10] < actors[actor + 1] && facingRight) {
                        nextStateToTrigger = 2;
                        nextActionToTrigger = 1;
                    } else {
                        nextStateToTrigger = 1;
                    }
                    actors[actor + 0] &= 0xffffefff;
                    actors[actor + 7] = 1;
                    actors[actor + 8] = 0;
                    if (actors[actor + 3] == 1) {
                        animState2 = -128;
                        midlet.playTrack(6);
                    }
                    skipDefaultMove = true;
                }
                // Flag 0x10000 latches the reaction to 0x4000, so it runs only once until
                // behaviour 5 clears the latch.
                if (!skipDefaultMove && (actors[actor + 0] & 0x4000) != 0 && (actors[actor + 0] & 0x10000) == 0) {
                    actors[actor + 0] |= 0x10000;
                    if (actors[actor + 3] == 2 && actors[actor + 7] != 3) {
                        if ((actors[actor + 0] & 0x20000) != 0) {
                            actors[actor + 7] = 3;
                            actors[actor + 8] = 0;
                            animState2 = 96;
                            midlet.playTrack(7);
                            if (facingRight && actors[1] > actors[actor + 1] || facingLeft && actors[1] < actors[actor + 1]) {
                                nextStateToTrigger = 2;
                                nextActionToTrigger = 3;
                            } else {
                                nextStateToTrigger = 3;
                            }
                            skipDefaultMove = true;
                        }
                    } else
                    if (actors[actor + 3] == 1 && actors[actor + 7] != 2 && actors[actor + 7] != 4) {
                        actors[actor + 7] = 2;
                        actors[actor + 8] = 0;
                        animState2 = 112;
                        midlet.playTrack(4);
                        if (facingLeft && actors[1] > actors[actor + 1] || facingRight && actors[1] < actors[actor + 1]) {
                            nextStateToTrigger = 2;
                            nextActionToTrigger = 1;
                        } else {
                            nextStateToTrigger = 1;
                        }
                        skipDefaultMove = true;
                    }
                }
                if (!skipDefaultMove) {
                    // Field 7 is the behaviour and field 8 its timer. Each branch only proposes an
                    // action. The actual change happens after actionsTable below.
                    switch (actors[actor + 7]) {
                        case 4:
                        default:
                            break;

                        case 0:
                            if ((flags[0] & 512) == 0)
                                actors[actor + 0] &= -257;
                            if (idleDue) {
                                nextStateToTrigger = 7;
                                actors[actor + 8] = 0;
                            }
                            if (stunned) {
                                if (actors[actor + 9] != 0)
                                    nextStateToTrigger = 1;
                                actors[actor + 8] = 0;
                            }
                            break;

                        case 1:
                            actors[actor + 0] |= 0x100;
                            if (actors[actor + 3] == 1 && actors[actor + 16] == 1 && (actors[actor + 0] & 0x2000) == 0) {
                                nextStateToTrigger = 8;
                                nextActionToTrigger = 1;
                            }
                            if ((actors[10] >> 8 == actors[actor + 1] >> 8 || winTriggerAway) && actors[actor + 16] != 0) {
                                actors[actor + 8] = 0;
                                nextStateToTrigger = 0;
                            }
                            // After 50 updates without a new action, the actor gives up and
                            // returns via behaviour 5.
                            if (actors[actor + 8] > 50 && actors[actor + 16] == 0) {
                                if (actors[actor + 3] == 1) {
                                    nextStateToTrigger = 9;
                                    nextActionToTrigger = 1;
                                } else {
                                    nextStateToTrigger = 1;
                                }
                                actors[actor + 7] = 5;
                                actors[actor + 8] = 0;
                            }
                            break;

                        case 2:
                            actors[actor + 0] |= 0x100;
                            if (!airborne && !onLadder) {
                                if ((actors[actor + 0] & 0x4000) == 0) {
                                    // tileFlags bits 0 and 1 block movement left and right, and
                                    // bits 2 and 3 mark ladder exits up and down. The actor turns
                                    // around at a blocking edge.
                                    if (facingLeft && (tileFlags[tileIdx] & 1) != 0 || facingRight && (tileFlags[tileIdx] & 2) != 0) {
                                        nextStateToTrigger = 2;
                                        nextActionToTrigger = 1;
                                    }
                                    // At the edge of a flagged area the actor checks whether
                                    // another enemyData record stands on this tile, at either of
                                    // its two positions. If so, it retreats instead of turning.
                                    if ((tileFlags[tileIdx] & 0xf) != 0 && (tileFlags[tileIdx + dir] & 0xf) == 0) {
                                        boolean occupied = false;
                                        // Walks the 9-int enemyData records from the last one down
                                        // to index 0 inclusive.
                                        for (int enemy = enemyData.length - 9; enemy != -9; enemy -= 9)
                                            if (actors[actor + 1] >> 8 == enemyData[enemy + 1] >> 8 && actors[actor + 2] >> 8 == enemyData[enemy + 2] >> 8 || actors[actor + 1] >> 8 == enemyData[enemy + 5] >> 8 && actors[actor + 2] >> 8 == enemyData[enemy + 6] >> 8) {
                                                occupied = true;
                                                break;
                                            }

                                        if (occupied) {
                                            actors[actor + 7] = 5;
                                            actors[actor + 8] = 0;
                                            if ((actors[actor + 0] & 0x2000) != 0) {
                                                nextStateToTrigger = 9;
                                                nextActionToTrigger = 1;
                                            } else {
                                                nextStateToTrigger = 1;
                                                nextActionToTrigger = -1;
                                            }
                                        } else {
                                            nextStateToTrigger = 2;
                                            nextActionToTrigger = 1;
                                        }
                                    }
                                }
                            } else {
                                if ((actors[actor + 4] & 255) == 4 && (tileFlags[tileIdx] & 4) != 0) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 5;
                                } else
                                if ((actors[actor + 4] & 255) == 5 && (tileFlags[tileIdx] & 8) != 0) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 4;
                                }
                                // The index tileIdx+dir∓rowWidth is not range-checked here, unlike
                                // the tile lookups above.
                                if ((actors[actor + 4] & 255) == 4 && frontAboveTile == 16 && (tileFlags[tileIdx] & 0xf) != 0 && (tileFlags[tileIdx + dir - cameraState[11]] & 0xf) == 0) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 5;
                                } else
                                if ((actors[actor + 4] & 255) == 5 && frontBelowTile == 16 && (tileFlags[tileIdx] & 0xf) != 0 && (tileFlags[tileIdx + dir + cameraState[11]] & 0xf) == 0) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 4;
                                }
                            }
                            if (turnFront && !airborne && (tileFlags[tileIdx] & 4) != 0 && (actors[actor + 0] & 4) == 0) {
                                if (frontBelowTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 5;
                                } else {
                                    nextStateToTrigger = 5;
                                    nextActionToTrigger = -1;
                                }
                            } else
                            if (turnBehind && !airborne && (tileFlags[tileIdx] & 8) != 0 && (actors[actor + 0] & 4) == 0) {
                                if (frontAboveTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 4;
                                } else {
                                    nextStateToTrigger = 4;
                                    nextActionToTrigger = -1;
                                }
                            }
                            if ((actors[actor + 0] & 0x80000) != 0) {
                                if ((actors[actor + 0] & 0x2000) == 0) {
                                    nextStateToTrigger = 8;
                                    nextActionToTrigger = 10;
                                } else
                                if (actors[actor + 8] > 8 + randomInt(6) && (actors[actor + 0] & 0x2000) != 0 && (actors[actor + 4] & 255) != 15) {
                                    nextStateToTrigger = 10;
                                    nextActionToTrigger = -1;
                                    if (!airborne && !onLadder && randomInt(32) > 8)
                                        nextActionToTrigger = 1;
                                    actors[actor + 8] = 0;
                                }
                                break;
                            }
                            // Horizontal distance to the player in 8.8 units.
                            int distance = actors[actor + 1] - actors[1];
                            if (distance < 0)
                                distance = -distance;
                            // 16*6<<3 = 768, three tiles: within that the actor walks (1), beyond
                            // it the actor runs (3). Past (17*6)<<4 = 1632, about 6.4 tiles, the
                            // actor gives up.
                            if (distance < tileSize * 6 << 3 && (actors[actor + 16] == 3 || actors[actor + 16] == 0)) {
                                nextStateToTrigger = 1;
                                nextActionToTrigger = -1;
                            } else
                            if (distance > tileSize * 6 << 3 && (actors[actor + 16] == 1 || actors[actor + 16] == 0)) {
                                nextStateToTrigger = 3;
                                nextActionToTrigger = -1;
                            } else
                            if (distance > (tileSize + 1) * 6 << 4) {
                                actors[actor + 7] = 5;
                                actors[actor + 8] = 0;
                                if ((actors[actor + 0] & 0x2000) != 0) {
                                    nextStateToTrigger = 9;
                                    nextActionToTrigger = 1;
                                } else {
                                    nextStateToTrigger = 1;
                                    nextActionToTrigger = -1;
                                }
                            }
                            break;

                        case 3:
                            actors[actor + 0] |= 0x100;
                            if (actors[actor + 16] == 0 || actors[actor + 16] == 1)
                                nextStateToTrigger = 3;
                            // After 30 updates the actor switches to behaviour 6 and moves the
                            // camera target onto itself.
                            if (actors[actor + 8] > 30) {
                                actors[actor + 7] = 6;
                                actors[actor + 8] = 0;
                                nextStateToTrigger = 6;
                                actors[0] |= 0x2000000;
                                actors[10] = actors[actor + 1];
                                actors[11] = actors[actor + 2];
                            }
                            break;

                        case 5:
                            if ((actors[actor + 0] & 0x10000) != 0)
                                actors[actor + 0] &= -65537;
                            if ((actors[actor + 0] & 0x2000) != 0 && actors[actor + 16] != 9) {
                                nextStateToTrigger = 9;
                                nextActionToTrigger = 1;
                            }
                            if (actors[actor + 8] > 300 && (flags[0] & 512) == 0)
                                actors[actor + 0] &= -257;
                            // Fields 10 and 11 are waypoints packed as column in bits 8 to 15, row
                            // in bits 0 to 7, and a facing in bit 31. Reaching either one, or 600
                            // updates, ends the return trip.
                            if (actors[actor + 8] > 600 || (actors[actor + 1] >> 8 == (actors[actor + 10] >> 8 & 255) && actors[actor + 2] >> 8 == (actors[actor + 10] & 255) || actors[actor + 1] >> 8 == (actors[actor + 11] >> 8 & 255) && actors[actor + 2] >> 8 == (actors[actor + 11] & 255))) {
                                actors[actor + 7] = 0;
                                actors[actor + 8] = 0;
                                nextStateToTrigger = 0;
                            }
                            break;

                        case 6:
                            actors[actor + 0] |= 0x100;
                            if (actors[actor + 8] > 30) {
                                nextStateToTrigger = 1;
                                actors[actor + 7] = 5;
                                actors[actor + 8] = 0;
                            }
                            break;

                        case 7:
                            if (actors[actor + 3] == 1) {
                                if ((actors[actor + 0] & 0x2000) == 0)
                                    nextStateToTrigger = 8;
                                if (actors[actor + 8] > 10) {
                                    if (randomInt(16) == 0 && actors[actor + 16] == 0)
                                        nextStateToTrigger = 10;
                                    else
                                    if (randomInt(16) == 0 && actors[actor + 16] == 0)
                                        nextStateToTrigger = 2;
                                }
                            } else
                            if (actors[actor + 3] == 2)
                                nextStateToTrigger = 0;
                            if (actors[actor + 8] > 80) {
                                actors[actor + 0] &= -129;
                                actors[actor + 7] = 5;
                                actors[actor + 8] = 0;
                                if (actors[actor + 3] == 1)
                                    nextStateToTrigger = 9;
                                else
                                    nextStateToTrigger = 0;
                            }
                            break;
                    }
                    // reached one of the two waypoints while facing away from its stored direction
                    boolean onWaypoint = (actors[actor + 10] >> 31 & 1) != (actors[actor + 4] >> 8 & 1) && actors[actor + 1] >> 8 == (actors[actor + 10] >> 8 & 255) && actors[actor + 2] >> 8 == (actors[actor + 10] & 255) || (actors[actor + 11] >> 31 & 1) != (actors[actor + 4] >> 8 & 1) && actors[actor + 1] >> 8 == (actors[actor + 11] >> 8 & 255) && actors[actor + 2] >> 8 == (actors[actor + 11] & 255);
                    if ((actors[actor + 7] == 0 || actors[actor + 7] == 5) && onWaypoint && actors[actor + 9] != 0) {
                        nextStateToTrigger = 2;
                        nextActionToTrigger = 1;
                        skipDefaultMove = true;
                    }
                    // Tile type 15 in front of a grounded actor forces a turn, unless the queued
                    // action is already a ladder move.
                    if (winTriggerAway && actors[actor + 17] != 4 && actors[actor + 17] != 5) {
                        nextStateToTrigger = 2;
                        if (actors[actor + 16] == 3)
                            nextActionToTrigger = 3;
                        else
                            nextActionToTrigger = 1;
                    }
                }
                if (!skipDefaultMove) {
                    boolean leftLadder = (actors[actor + 0] & 2) != 0;
                    boolean climbing = (actors[actor + 0] & 4) != 0;
                    // Field 9 selects the patrol pattern: 1 and 2 take the ladder ends in opposite
                    // directions. Behaviour 5 always uses pattern 1.
                    if (actors[actor + 7] == 0 && actors[actor + 9] == 1 || actors[actor + 7] == 5) {
                        if (facingRight) {
                            if (turnFront && leftLadder) {
                                nextStateToTrigger = 2;
                                nextActionToTrigger = 1;
                            }
                            if (turnBehind && !airborne && !climbing)
                                if (frontAboveTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 4;
                                } else {
                                    nextStateToTrigger = 4;
                                }
                        } else
                        if (facingLeft) {
                            if (turnFront && !airborne && !climbing)
                                if (frontBelowTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 5;
                                } else {
                                    nextStateToTrigger = 5;
                                }
                            if (turnBehind && leftLadder) {
                                nextStateToTrigger = 2;
                                nextActionToTrigger = 1;
                            }
                        }
                    } else
                    if (actors[actor + 7] == 0 && actors[actor + 9] == 2) {
                        if (facingRight) {
                            if (turnFront && !airborne && !climbing)
                                if (frontBelowTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 5;
                                } else {
                                    nextStateToTrigger = 5;
                                }
                            if (turnBehind && leftLadder) {
                                nextStateToTrigger = 2;
                                nextActionToTrigger = 1;
                            }
                        } else
                        if (facingLeft) {
                            if (turnFront && leftLadder) {
                                nextStateToTrigger = 2;
                                nextActionToTrigger = 1;
                            }
                            if (turnBehind && !airborne && !climbing)
                                if (frontAboveTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 4;
                                } else {
                                    nextStateToTrigger = 4;
                                }
                        }
                    }
                    // Bit 1 lasts a single update after leaving a ladder, and bit 2 is kept only
                    // while the actor is still on ladder tiles.
                    if (leftLadder)
                        actors[actor + 0] &= -3;
                    if (!onLadder && climbing)
                        actors[actor + 0] &= -5;
                }
                // animation group used for each action, per actor type
                int actionsTable[][] = {
                    {
                        -1
                    }, {
                        (actors[actor + 0] & 8192) != 0 ? 12 : 0, (actors[actor + 0] & 8192) != 0 ? 13 : 1, (actors[actor + 0] & 8192) != 0 ? 14 : 2, 3, 4,
                        5, -1, 10, 11, 18, 15
                    }, {
                        0, 1, 2, 3, 4, 5, 10, 0, -1, -1,
                        -1
                    }
                };
                boolean applyNewState = false;
                // On a ladder, a walk or run proposal becomes the matching up (4) or down (5)
                // ladder move.
                if (airborne && (nextStateToTrigger == 1 || nextStateToTrigger == 3)) {
                    if (ladderBehindFront)
                        nextStateToTrigger = 4;
                    else
                    if (ladderBehind)
                        nextStateToTrigger = 5;
                }
                // A proposal is applied only if it differs from the current state in field 16. The
                // follow-up in field 17 is stored to run when the new action ends.
                if (nextStateToTrigger != -1 && actionsTable[type][nextStateToTrigger] != -1 && actors[actor + 16] != nextStateToTrigger) {
                    actors[actor + 4] = actors[actor + 4] & -256 | actionsTable[type][nextStateToTrigger];
                    applyNewState = true;
                    actors[actor + 16] = nextStateToTrigger;
                    actors[actor + 17] = nextActionToTrigger;
                }
                // Field 16 becomes -1 when a one-shot action finishes. Only then does the queued
                // follow-up in field 17 start, after which the queue is emptied.
                if (actors[actor + 16] == -1 && actors[actor + 17] != -1 && actionsTable[type][actors[actor + 17]] != -1) {
                    if (airborne && (actors[actor + 17] == 1 || actors[actor + 17] == 3))
                        if (ladderBehindFront)
                            actors[actor + 17] = 4;
                        else
                        if (ladderBehind)
                            actors[actor + 17] = 5;
                    actors[actor + 4] = actors[actor + 4] & -256 | actionsTable[type][actors[actor + 17]];
                    applyNewState = true;
                    actors[actor + 16] = actors[actor + 17];
                    actors[actor + 17] = -1;
                }
                if (applyNewState) {
                    // A new action always restarts at frame 0. The ping-pong actions (10) start in
                    // the forward direction.
                    actors[actor + 5] = 0;
                    if (actors[actor + 3] == 1) {
                        if ((actors[actor + 4] & 255) == 10)
                            actors[actor + 0] |= 2048;
                    } else
                    if (actors[actor + 3] == 2 && (actors[actor + 4] & 255) == 10)
                        actors[actor + 0] |= 0x40000;
                    // Getting onto a ladder from the ground snaps x to the tile edge on the facing
                    // side: sub-tile 0 when facing right, 240 when facing left. The down move uses
                    // the opposite edge.
                    if (actors[actor + 16] == 4 && !airborne) {
                        actors[actor + 0] |= 1;
                        actors[actor + 1] = (actors[actor + 1] & ~255) + (((actors[actor + 4] >> 8) & 1) * 240);
                    }
                    if (actors[actor + 16] == 5 && !airborne) {
                        actors[actor + 0] |= 1;
                        actors[actor + 1] = (actors[actor + 1] & ~255) + ((1 - ((actors[actor + 4] >> 8) & 1)) * 240);
                    }
                }
                // While walking over ladder-end tiles, the actor is kept at sub-tile y 224, the
                // floor line of those tiles.
                if ((actors[actor + 4] & 255) == 1 && (tileTypes[tileIdx] == 18 || tileTypes[tileIdx] == 20 || tileTypes[tileIdx] == 17 || tileTypes[tileIdx] == 19))
                    actors[actor + 2] = (actors[actor + 2] & ~255) + 224;
                int tempy = actors[actor + 2];
                // Types 0 to 15 encode floor height. y = tile top + (14 - type)*16, so type 14
                // gives +0, type 0 gives +224, and type 15 gives -16.
                if (tileTypes[tileIdx] <= 15)
                    tempy = (actors[actor + 2] & ~255) + ((14 - tileTypes[tileIdx]) << 4);
                else
                if ((actors[actor + 4] & 255) == 1 && (tileTypes[tileIdx] == 18 || tileTypes[tileIdx] == 20))
                    tempy = (actors[actor + 2] & ~255) + 224;
                // Other ladder tiles leave y alone, so vertical ladder movement is kept.
                if (tileTypes[tileIdx] <= 15 || tileTypes[tileIdx] == 18 || tileTypes[tileIdx] == 20)
                    actors[actor + 2] = tempy;
            }
        }

    }

}
