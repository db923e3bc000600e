/*
 * Loads a binary animation resource into three tables, then plays and draws it. parts holds source
 * rectangles in one image. Each frames row places parts with offsets and per-part flips, and also
 * carries bounds, hitboxes and extra pairs. Each sequences row lists frame indices plus one flip
 * for the whole sequence. Playback state is moved by setSequence, update and finishedCycle, while
 * draw and the bound and hitbox getters all resolve the current frame through getFrameIndex. The
 * copy constructor shares the loaded tables, so several instances can animate one resource
 * independently.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 动画/姿态精灵类，负责播放精灵动画和处理碰撞检测
 */
public class Sprite {
    /**
     * Written by setPosition and by every draw. This is the origin that the bound and hitbox tests
     * add to frame-relative offsets.
     */
    private short posX, posY;               // 精灵在屏幕上的位置

    /* ---------- 公共标志 ---------- */
    public boolean loaded;                  // 是否已加载数据

    /* ---------- 类常量 ---------- */
    // 翻转查找表：[原翻转方向][目标翻转方向] -> 新翻转方向
    public static final byte[][] FLIP_TABLE = {
            { 0, 1, 2, 3, 4, 5, 6, 7 },
            { 1, 0, 3, 2, 5, 4, 7, 6 },
            { 2, 3, 0, 1, 6, 7, 4, 5 },
            { 3, 2, 1, 0, 7, 6, 5, 4 },
            { 4, 6, 5, 7, 0, 2, 1, 3 },
            { 5, 7, 4, 6, 1, 3, 0, 2 },
            { 6, 4, 7, 5, 2, 0, 3, 1 },
            { 7, 5, 6, 4, 3, 1, 2, 0 }
    };

    // 旋转查找表
    public static final byte[][] ROTATION_TABLE = {
            { 6, 5, 2, 1 },
            { 7, 4, 3, 0 },
            { 4, 7, 0, 3 },
            { 5, 6, 1, 2 },
            { 1, 2, 5, 6 },
            { 0, 3, 4, 7 },
            { 3, 0, 7, 4 },
            { 2, 1, 6, 5 }
    };

    /* ---------- 精灵资源信息 ---------- */
    public String spritePath;               // 精灵数据文件路径
    public String pngName;                  // 图片文件路径
    public short imageId;                   // 图片ID

    /* ---------- 动画数据 ---------- */
    short[][] sequences;                    // 序列数据
    /**
     * Each row of sequences holds [0] row length, [1] frame count, [2] format (1 means two shorts
     * per frame), [3] the sequence flip, then the frame entries from index 4.
     */
    short sequenceCount;                    // 序列数量

    /**
     * Each frames row holds [0] row length, [1] part count, [2] hitbox count, [3] pair count,
     * [4..7] top, bottom, left, right. These are followed by four shorts per part (part index, x,
     * y, flip), four per hitbox and two per pair.
     */
    short[][] frames;                       // 帧数据
    short frameCount;                       // 帧数量

    short[][] parts;                        // 组件数据 [Rx,Ry,Rw,Rh]
    short partCount;                        // 组件数量

    /* ---------- 动画状态 ---------- */
    short sequence;                         // 当前序列
    /**
     * frame indexes the current sequence's entries, not frames; getFrameIndex turns it into a
     * frames row.
     */
    short frame;                            // 当前帧
    /**
     * Cleared by setSequence, setFrame and advanceFrame, and set by tick.
     */
    boolean frameChanged;                   // 当前帧是否已被处理

    /* ---------- 标志位 ---------- */
    boolean preloaded;                      // 是否预加载到内存

    /* ---------- 裁剪区域 ---------- */
    public short[] clip;                    // 裁剪区域 [X,Y,W,H]

    /* ---------- 运行时状态 ---------- */
    boolean paused;                         // 是否暂停

    /* ---------- 绘制偏移 ---------- */
    short anchorX, anchorY;                 // 锚点偏移

    /**
     * The number of whole cycles finishedCycle waits for before returning true. repeatsLeft counts
     * down from it and is refilled from it.
     */
    public byte defaultRepeats = 1;         // 默认重复
    public byte repeatsLeft = defaultRepeats; // 剩余重复

    /**
     * Makes the first update after construction or setSequence keep frame 0. A draw also clears
     * it.
     */
    public boolean firstTick = true;        // 首次帧标记

    /* ---------- 构造函数 ---------- */

    // 默认构造函数
    public Sprite() {
    }

    // 复制构造函数（共享资源）
    public Sprite(Sprite source) {
        // Only the loaded tables, paths and image id are taken. Playback state, position, clip and
        // anchors start at their defaults, and loaded is set true whatever the source's flag.
        preloaded = source.preloaded;
        partCount = source.partCount;
        parts = source.parts;
        frameCount = source.frameCount;
        frames = source.frames;
        sequenceCount = source.sequenceCount;
        sequences = source.sequences;
        spritePath = source.spritePath;
        pngName = source.pngName;
        imageId = source.imageId;
        loaded = true;
    }

    /* ---------- 位置控制 ---------- */

    /**
     * 设置精灵屏幕坐标
     */
    public void setPosition(int x, int y) {
        // Stored as short, so coordinates outside the short range wrap.
        posX = (short) x;
        posY = (short) y;
    }

    /* ---------- 资源加载 ---------- */

    /**
     * 从文件加载精灵数据
     * @param path 精灵数据文件路径
     * @param imagePath 图片文件路径
     */
    public void load(String path, String imagePath) {
        InputStream in = null;
        try {
            // 自动补全文件扩展名和路径
            if (!path.endsWith(".sprite")) {
                path += ".sprite";
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            this.spritePath = path;
            this.pngName = imagePath;
            this.imageId = Painter.getImageId(pngName);

            // 打开精灵数据输入流
            in = "a".getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(in);

            // 读取文件头
            if (dis.readInt() != 1397772888) {
                throw new Exception("invalid SpriteX format\n");
            } else if (dis.readByte() != 34) {
                throw new Exception("version no matching\n");
            } else if ((dis.readByte() & 0x01) != 1) {
                throw new Exception("byte sequence error\n");
            }

            // 读取组件数据
            partCount = (short) dis.readInt();
            parts = new short[partCount][4];

            for (int i = 0; i < partCount; i++) {
                parts[i][0] = dis.readShort(); // x
                parts[i][1] = dis.readShort(); // y
                parts[i][2] = dis.readShort(); // width
                parts[i][3] = dis.readShort(); // height
            }

            // 读取帧数据
            frameCount = (short) dis.readInt();
            frames = new short[frameCount][];

            for (int i = 0; i < frameCount; i++) {
                int partNum = dis.readInt();    // 组件数量
                int boxNum = dis.readInt();     // 碰撞盒数量
                int pairNum = dis.readInt();  // 附加数据数量

                // 分配并初始化帧数据数组
                frames[i] = new short[partNum * 4 + boxNum * 4 + pairNum * 2 + 8];

                // Worked size: 2 parts, 1 hitbox and 0 pairs give 8 + 8 + 4 = 20 shorts. The
                // hitbox then starts at 8 + 2*4 = 16, the offset getHitboxAt computes.
                frames[i][0] = (short) (partNum * 4 + boxNum * 4 + pairNum * 2 + 8);
                frames[i][1] = (short) partNum;
                frames[i][2] = (short) boxNum;
                frames[i][3] = (short) pairNum;

                // 读取帧边界
                frames[i][4] = dis.readShort(); // top
                frames[i][5] = dis.readShort(); // bottom
                frames[i][6] = dis.readShort(); // left
                frames[i][7] = dis.readShort(); // right

                int pos = 8;

                // 读取组件信息
                for (int j = 0; j < partNum; j++) {
                    frames[i][0 + pos] = dis.readShort(); // 部件索引
                    frames[i][1 + pos] = dis.readShort(); // X偏移
                    frames[i][2 + pos] = dis.readShort(); // Y偏移
                    frames[i][3 + pos] = dis.readShort(); // 翻转标志
                    pos += 4;
                }

                // 读取碰撞盒数据
                for (int j = 0; j < boxNum; j++) {
                    frames[i][0 + pos] = dis.readShort(); // x
                    frames[i][1 + pos] = dis.readShort(); // y
                    frames[i][2 + pos] = dis.readShort(); // width
                    frames[i][3 + pos] = dis.readShort(); // height
                    pos += 4;
                }

                // 读取附加数据（每项两个short）
                for (int j = 0; j < pairNum; j++) {
                    frames[i][0 + pos] = dis.readShort();
                    frames[i][1 + pos] = dis.readShort();
                    pos += 2;
                }
            }

            // 读取序列数据
            sequenceCount = (short) dis.readInt();
            sequences = new short[sequenceCount][];

            for (int i = 0; i < sequenceCount; i++) {
                int frameNum = dis.readInt();   // 帧数
                byte formatType = dis.readByte(); // 格式类型
                int flip = dis.readInt();  // 翻转标志

                // 计算数组大小
                int arraySize = (formatType == 1) ? (4 + frameNum * 2) : (4 + frameNum);
                // Format 1 takes two shorts per frame with the frame index first, any other format
                // one short. For example, 3 frames in format 1 make 4 + 6 = 10 shorts.
                sequences[i] = new short[arraySize];

                sequences[i][0] = (short) arraySize;     // 总大小
                sequences[i][1] = (short) frameNum;      // 帧数
                sequences[i][2] = (short) formatType;    // 格式类型
                sequences[i][3] = (short) flip;    // 翻转标志

                int pos = 4;

                // 根据格式类型读取帧数据
                if (formatType == 1) {
                    for (int j = 0; j < frameNum; j++) {
                        sequences[i][pos++] = dis.readShort();      // 帧索引
                        sequences[i][pos++] = dis.readShort();
                    }
                } else {
                    for (int j = 0; j < frameNum; j++) {
                        sequences[i][pos++] = dis.readShort();
                    }
                }
            }

            // 预加载组件到内存（可选）
            if (preloaded) {
            // preloaded must be set before load for the parts to reach Painter here. draw then
            // uses drawPreloaded with the part index instead of the source rectangle.
            Painter.preloadParts(imageId, parts);
            }

            // Set only after every table was read, so a parse that throws leaves a fresh instance
            // unloaded and draw does nothing.
            loaded = true;
            in.close();

        } catch (Exception e) {
            System.out.println("Resource getKSprite wrong sprite : " + path + " png:" + imagePath);
            e.printStackTrace();
            // A failed load closes the stream too.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /* ---------- 播放控制 ---------- */

    /**
     * 检查是否正在运行
     */
    public boolean isRunning() {
        return !paused;
    }

    /**
     * 获取X坐标
     */
    public int getX() {
        return posX;
    }

    /**
     * 获取Y坐标
     */
    public int getY() {
        return posY;
    }

    /**
     * 设置当前序列
     */
    public void setSequence(int seq) {
        // Requesting the current sequence returns here without a reset, so repeated calls do not
        // restart the animation. A new index resets frame, tick flags and the repeat count.
        if (seq == sequence) return;

        if (seq >= 0 && seq < sequenceCount) {
            sequence = (short) seq;
            frame = 0;
            frameChanged = false;
            firstTick = true;
            cycleEnded = false;
            pendingRepeat = false;
            repeatsLeft = defaultRepeats;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * 获取当前序列
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * 获取序列总数
     */
    public int getSequenceCount() {
        return sequenceCount;
    }

    /**
     * 设置当前帧
     */
    public void setFrame(int frameIndex) {
        // The bound is the current sequence's frame count, so the sequence must be chosen before
        // the frame.
        if (frameIndex >= 0 && frameIndex < getFrameCount()) {
            frame = (short) frameIndex;
            frameChanged = false;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * 获取当前帧
     */
    public int getFrame() {
        return frame;
    }

    /**
     * 获取当前序列的翻转标志
     */
    private int getFlip() {
        return sequences[sequence][3];
    }

    /**
     * 前进到下一帧
     */
    private void advanceFrame() {
        // Wraps to 0 after the last frame, so frame 3 of 4 becomes 0. A sequence with zero frames
        // makes the modulo throw ArithmeticException.
        frame = (short) ((frame + 1) % getFrameCount());
        frameChanged = false;
    }

    /* ---------- 帧周期和重复 ---------- */

    boolean cycleEnded;         // 周期结束标志
    boolean pendingRepeat;      // 待处理重复

    /**
     * 检查是否是最后一帧
     */
    public boolean isLastFrame() {
        return frame == getFrameCount() - 1;
    }

    /**
     * 检查是否完成一个周期
     */
    public boolean finishedCycle() {
        // Meant to be polled once per update. With several frames, cycleEnded is raised while the
        // last frame is showing and counted once frame has wrapped to 0, so a caller that skips
        // the last frame misses that cycle.
        if (repeatsLeft > 0) {
            // A one-frame sequence never leaves frame 0, so pendingRepeat alternates and every
            // second call ends a cycle.
            if (getFrameCount() == 1) {
                if (pendingRepeat) {
                    cycleEnded = true;
                    pendingRepeat = false;
                } else {
                    pendingRepeat = true;
                }
            } else if (frame >= getFrameCount() - 1) {
                cycleEnded = true;
            }
        }

        // Trace with defaultRepeats 1 and 3 frames: the call at frame 2 sets cycleEnded and the
        // update wraps to 0. The next call drops repeatsLeft to 0, refills it to 1 and returns
        // true.
        if (cycleEnded && frame == 0) {
            cycleEnded = false;
            repeatsLeft--;

            if (repeatsLeft <= 0) {
                repeatsLeft = defaultRepeats;
                return true;
            }
        }

        return false;
    }

    /**
     * 更新时间并前进帧
     */
    private void tick(long timeMs) {
        if (!isRunning()) return;

        if (!frameChanged) {
            frameChanged = true;
        }

        // The first tick after a reset only clears firstTick, so frame 0 stays for one update.
        // Later ticks advance one frame each.
        if (firstTick) {
            firstTick = false;
        } else {
            advanceFrame();
        }
    }

    /**
     * 公共更新方法
     */
    public void update() {
        if (!isRunning()) return;

        tick(System.currentTimeMillis());
    }

    /* ---------- 获取当前状态 ---------- */

    /**
     * 获取当前帧的图像索引
     */
    public int getFrameIndex() {
        // frame picks an entry of the current sequence. For example, frame 2 reads index 8 in
        // format 1 and index 6 otherwise.
        if (usesWideFrames()) {
            return sequences[sequence][(4 + frame * 2)];
        } else {
            return sequences[sequence][(4 + frame)];
        }
    }

    /**
     * 获取当前序列的帧总数
     */
    public int getFrameCount() {
        // Column [1] of the sequence row. It is also the bound for setFrame and the wrap in
        // advanceFrame.
        return sequences[sequence][1];
    }

    /* ---------- 碰撞检测 ---------- */

    /**
     * 获取第一个碰撞盒
     */
    public short[] getHitbox() {
        return getHitboxAt(0);
    }

    /**
     * 获取指定索引的碰撞盒
     */
    public short[] getHitboxAt(int index) {
        // A new array is built on each call, so callers may change it without touching frames.
        short[] hitbox = new short[4];
        int frameIndex = getFrameIndex();
        short partNum = frames[frameIndex][1];
        short boxNum = frames[frameIndex][2];

        // Past the last hitbox, index 0 still gets a zero box so getHitbox never returns null. Any
        // other index gets null.
        if (index >= boxNum) {
            return (index == 0) ? hitbox : null;
        }

        // Boxes follow the part entries, so box k starts at 8 + partNum*4 + k*4.
        if (boxNum != 0) {
            // 复制碰撞盒数据
            System.arraycopy(frames[frameIndex], 8 + partNum * 4 + index * 4, hitbox, 0, hitbox.length);

            // 根据翻转调整碰撞盒位置
            switch (getFlip()) {
                // Only sequence flip 2 changes the box: x is mirrored around the origin, so x 3
                // with width 10 becomes x -13 and the span 3..13 becomes -13..-3. Every other flip
                // returns the stored box.
                case 2:
                    hitbox[0] = (short) (-hitbox[0] - hitbox[2]);
                    break;
            }
        }

        return hitbox;
    }

    /**
     * 检查是否使用宽帧格式
     */
    private boolean usesWideFrames() {
        if (sequences[sequence][2] == 1) {
            return true;
        }
        return false;
    }

    /**
     * 获取上边界Y坐标
     */
    public int getTop() {
        // Bounds are the frame's stored offsets added to the current position, with no sequence
        // flip applied.
        return frames[getFrameIndex()][4] + posY;
    }

    /**
     * 获取下边界Y坐标
     */
    public int getBottom() {
        return frames[getFrameIndex()][5] + posY;
    }

    /**
     * 获取左边界X坐标
     */
    public int getLeft() {
        return frames[getFrameIndex()][6] + posX;
    }

    /**
     * 获取右边界X坐标
     */
    public int getRight() {
        return frames[getFrameIndex()][7] + posX;
    }

    /**
     * 获取精灵宽度
     */
    public int getWidth() {
        // Width and height are differences of two bounds, so they do not depend on position.
        return getRight() - getLeft();
    }

    /**
     * 获取精灵高度
     */
    public int getHeight() {
        return getBottom() - getTop();
    }

    /* ---------- 渲染 ---------- */

    /**
     * 在指定位置绘制精灵
     */
    public void drawAt(int x, int y) {
        // Passes y as baseY so the depth follows the sprite's y. The null Graphics sends parts
        // through Painter.draw or drawPreloaded.
        draw(x, y, y, null);
    }

    /**
     * 在指定位置绘制精灵（完整参数）
     */
    public void draw(final int x, final int y, final int baseY, final Graphics graphics) {
        // Clearing firstTick here means a sprite drawn before its first update advances on that
        // first update.
        if (firstTick) {
            firstTick = false;
        }

        // The drawn position is kept for redraw, the bound getters and the collision tests.
        posX = (short) x;
        posY = (short) y;

        if (loaded) {
            // Anchors shift the whole frame, and drawY = baseY - anchorY is passed as the depth
            // argument of Painter.
            final int adjustedX = x - anchorX;
            final int adjustedY = y - anchorY;
            final int drawY = baseY - anchorY;
            final int frameIndex = getFrameIndex();
            final short partNum = frames[frameIndex][1];
            int pos = 8;

            // 遍历所有组件并绘制
            for (int j = 0; j < partNum; j++) {
                final short partIndex = frames[frameIndex][(0 + pos)];
                int partX = frames[frameIndex][(1 + pos)] + adjustedX;
                int partY = frames[frameIndex][(2 + pos)] + adjustedY;
                final short flip = frames[frameIndex][(3 + pos)];
                final short regionX = parts[partIndex][0];
                final short regionY = parts[partIndex][1];
                short regionW = parts[partIndex][2];
                short regionH = parts[partIndex][3];

                final int currentFlip = getFlip();

                // 获取实际宽高（考虑旋转）
                final short effectiveW = ((flip & 0x04) != 0) ? regionH : regionW;
                final short effectiveH = ((flip & 0x04) != 0) ? regionW : regionH;

                // The negated offsets of the part from the frame origin.
                final int deltaX = adjustedX - partX;
                final int deltaY = adjustedY - partY;

                // 计算最终翻转方向
                final byte finalFlip = FLIP_TABLE[flip][currentFlip];

                // The part flip and sequence flip were combined through FLIP_TABLE, whose row 0
                // and column 0 are identity. The placement is then mirrored for the sequence flip:
                // in case 2, offset x 5 with width 10 gives x = adjustedX - 15, so the part spans
                // -15..-5 instead of 5..15. Cases 4 to 7 trade the x and y offsets.
                switch (currentFlip) {
                    case 0:
                        // 无翻转，不调整坐标
                        break;
                    case 1:
                        partY = adjustedY - (effectiveH - deltaY);
                        break;
                    case 2:
                        partX = adjustedX - (effectiveW - deltaX);
                        break;
                    case 3:
                        partX = adjustedX - (effectiveW - deltaX);
                        partY = adjustedY - (effectiveH - deltaY);
                        break;
                    case 4:
                        partX = adjustedX - deltaY;
                        partY = adjustedY - deltaX;
                        break;
                    case 5:
                        partX = adjustedX - (effectiveH - deltaY);
                        partY = adjustedY - deltaX;
                        break;
                    case 6:
                        partX = adjustedX - deltaY;
                        partY = adjustedY - (effectiveW - deltaX);
                        break;
                    case 7:
                        partX = adjustedX - (effectiveH - deltaY);
                        partY = adjustedY - (effectiveW - deltaX);
                        break;
                }

                // 应用裁剪
                if (clip != null) {
                    // clip[3] acts as a bottom limit and only the height is trimmed. For example,
                    // partY 90, height 20 and clip[3] 100 draw 10 rows.
                    int clippedH = ((partY + regionH) > clip[3]) ? clip[3] - partY : regionH;

                    if (!preloaded) {
                        Painter.draw(imageId, partX, partY, regionX, regionY, regionW, clippedH,
                                Graphics.LEFT | Graphics.TOP, finalFlip, drawY);
                    } else {
                        Painter.drawPreloaded(imageId, partX, partY, partIndex, regionW, clippedH,
                                Graphics.LEFT | Graphics.TOP, finalFlip, drawY, false);
                    }
                } else {
                    if (!preloaded) {
                        // The passed Graphics is only used for unclipped, non-preloaded parts;
                        // every other path draws through Painter with drawY.
                        if (graphics == null) {
                            Painter.draw(imageId, partX, partY, regionX, regionY, regionW, regionH,
                                    Graphics.LEFT | Graphics.TOP, finalFlip, drawY);
                        } else {
                            Painter.drawRegion(graphics, imageId, partX, partY, regionX, regionY, regionW, regionH,
                                    Graphics.LEFT | Graphics.TOP, finalFlip);
                        }
                    } else {
                        Painter.drawPreloaded(imageId, partX, partY, partIndex, regionW, regionH,
                                Graphics.LEFT | Graphics.TOP, finalFlip, drawY, false);
                    }
                }

                pos += 4;
            }
        }
    }

    /**
     * 在当前位置重绘精灵
     */
    public void redraw() {
        // Uses the last stored position, with baseY equal to posY.
        drawAt(posX, posY);
    }

    /**
     * 设置图片文件
     */
    public void setImage(String image) {
        // Only the image changes; parts keep their source rectangles.
        this.pngName = image;
        this.imageId = Painter.getImageId(pngName);
    }

    /**
     * 与另一个精灵进行碰撞检测
     */
    public boolean collidesWith(Sprite other) {
        // Uses the first hitbox of each sprite, with its sequence flip applied, offset by that
        // sprite's stored position.
        short[] myHitbox = getHitbox();
        short[] otherHitbox = other.getHitbox();

        // A zero width or height on either box, including the zero box for frames without
        // hitboxes, counts as no collision.
        if (myHitbox[2] == 0 || myHitbox[3] == 0 ||
                otherHitbox[2] == 0 || otherHitbox[3] == 0) {
            return false;
        }

        return TextUtil.intersects(
                posX + myHitbox[0],
                posY + myHitbox[1],
                myHitbox[2],
                myHitbox[3],
                other.posX + otherHitbox[0],
                other.posY + otherHitbox[1],
                otherHitbox[2],
                otherHitbox[3]
        );
    }

    /**
     * 检查指定碰撞盒是否与矩形碰撞
     */
    public boolean collidesWithPart(int boxIndex, int x, int y, int width, int height) {
        short[] hitbox = getHitboxAt(boxIndex);

        // An index past the frame's boxes gives null, and a zero-sized box or rectangle never
        // collides.
        if (hitbox == null || hitbox[2] == 0 || hitbox[3] == 0 ||
                width == 0 || height == 0) {
            return false;
        }

        return TextUtil.intersects(
                posX + hitbox[0],
                posY + hitbox[1],
                hitbox[2],
                hitbox[3],
                x,
                y,
                width,
                height
        );
    }
}
