import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the race track in a pseudo-3D first-person view.
 *
 * Track drawing approach:
 * - The road is built row by row from the horizon toward the viewer; each row is one depth step
 * - laneOffsets[] grow by laneStep[] each row so the road edges spread with depth
 * - Roadside, marker and racer sprites are scaled by row depth
 * - The background strip is tiled horizontally behind the road
 *
 * State notes:
 * - curveAmount / curveDir are collected from the row profiles each frame and bend the road on the next frame
 * - blink toggles each draw call
 * - altTheme is set once resource 8 is loaded; later resource indices are shifted by 6
 */
public class RoadRenderer
{
    // ---- Viewport geometry (computed once per constructor) ----
    private int viewHeight;
    private int viewWidth;
    private int halfWidth;
    private int horizonY;      // screen Y of the horizon (top of the road area)
    private int trackHeight;   // total road height in pixels
    private int margin;        // first row drawn
    private int trackSpan;     // trackHeight + margin

    // ---- Perspective / road-width computation fields ----
    // edgeX[] — screen X positions for the current row
    //   [0]/[1] = left/right road edge
    //   [2]/[3], [4]/[5] = positions further out beside the road
    //   [6]/[7] = outermost positions
    private int[] edgeX = new int[8];
    private int centerX;       // fixed-point (int<<16) screen X of road center
    private int stepX;         // fixed-point centerline lateral step per row
    private int baseScale;     // halfWidth << 13
    private int[] laneStep = new int[4];     // per-lane screen-X increment per row
    private int[] laneOffsets = new int[4];  // current accumulated per-lane offset

    // ---- Per-row track data ----
    int cellFlags;         // row profile: bits 0-3 object flags, bits 4-5 curveLevel,
                           //              bit 6 curveSide, bit 7 curveActive
    int curveAmount = 0;   // curve depth used on the next frame, capped at 88
    int curveDir = 0;      // -1, 0 or 1
    int edgeBase;          // current row's lateral offset (from RaceEngine.curveOffsets)
    int curveLevel;        // bits 4-5 of the row profile
    int curveSide;         // bit 6 of the row profile

    // ---- Background ----
    int bgScroll = 0;      // pixel offset = distance/4 (slow parallax)
    private int bgWidth;
    private Image bgImage;

    // ---- Misc flags ----
    boolean needsRedraw = false;
    int cellIndex;        // index of the row currently being drawn
    int curveIndex;       // row index used to look up RaceEngine.curveOffsets
    private int slopeStep;          // lateral drift of the road centre over the visible rows
    int rowTop;            // Y of the current row below the horizon
    int rowBottom;         // mirrored Y of the current row above the horizon

    // ---- Active color palette (updated by applyTheme) ----
    int skyColor        = 12180991;
    int roadColor       = 9407558;   // road area fill color
    int stripeColorA    = 11579568;  // road strip (even cells)
    int stripeColorB    = 10526880;  // road strip (odd cells)
    int shadowColorA    = 9474192;   // road strip on crossing rows (even cells)
    int edgeColorA      = 8421504;   // crossing fill (odd cells)
    int edgeColorB      = 7368816;   // crossing fill (even cells)
    int lineColor       = 16777215;  // white line color
    int warnColor       = 16720418;  // red edge color (odd cells)

    int scaleFactor = 0;       // 65280 / trackHeight

    // ---- Sprites ----
    // markerSprites[0..2] = "lo2", "lo3", "lo4"
    // objSprites[0..1]    = roadside sprites for this theme ("o{group}0" / "o{group}1")
    // objSprites[2]       = "o08", drawn on the start line
    private Sprite[] objSprites = new Sprite[3];
    private Sprite[] markerSprites = new Sprite[3];
    private Sprite racerSprite;       // racer car sprite "r" (resource index 3)

    // ---- Frame sheet ----
    private Image sheetImage;    // "c" frame sheet
    private int sheetWidth;
    private int frameHeight;     // clipHeight per frame

    // ---- Graphics context for the current frame ----
    private Graphics graphics;

    // ---- Animation state ----
    private boolean blink = true;  // toggled each draw call; lifts the frame sheet by one pixel when off road
    public boolean altTheme = false; // set after resource 8; later resource indices are shifted by 6

    // ---- Position caches ----
    private int objectSize;     // target size for roadside sprites (viewWidth + halfWidth)
    private int themeId;        // raw track index
    private int themeGroup;     // 1 for tracks 3-5; otherwise themeId

    RoadRenderer(int width, int height, int horizon)
    {
        viewHeight = height;
        viewWidth = width;
        int i = width;
        halfWidth = i >> 1;
        horizonY = horizon;
        margin = 2;

        trackHeight = viewHeight - horizonY;
        trackSpan = trackHeight + margin;

        // baseScale is halfWidth/8 in 16.16 fixed point, so shifting it left by i gives
        // halfWidth/8, /4, /2 and the full halfWidth for lanes 0 to 3.
        baseScale = halfWidth << 13;
        for (i = 0; i < 4; i++)
        {
            // Each lane offset grows linearly and reaches its full width at row trackSpan.
            // Example: width 128, height 128 and horizon 62 give trackSpan 68, laneStep[0] 7710
            // (about 0.12 px per row) and laneStep[3] 61680 (about 0.94 px per row).
            laneStep[i] = (baseScale << i) / trackSpan;
        }
    }

    /**
     * Must run after the constructor and before loadResource. objectSize, themeId and themeGroup set
     * here size and name the sprites of cases 5 to 8, and a objectSize of 0 would make Sprite fall
     * back to twice the source width.
     */
    public void applyTheme()
    {
        scaleFactor = 65280 / trackHeight;
        objectSize = viewWidth + halfWidth;

        RaceScreen.gameData.setCheckpoint(trackHeight + margin);
        RaceScreen.gameData.reset();

        themeId = RaceEngine.trackId;
        // Tracks 3, 4 and 5 share the roadside sprites "o10" and "o11", while the background name
        // still uses themeId.
        themeGroup = (themeId > 2 && themeId < 6) ? 1 : themeId;

        // road and roadside colors per track
        switch (themeId)
        {
            // Only the road, strip and crossing colors change per track; sky, line and red edge
            // colors keep their field values.
            case 2:  // track 2
                roadColor      = 0xCC8A47;
                stripeColorA   = 0xB0B0B0;
                stripeColorB   = 0xA0A0A0;
                shadowColorA   = 0x909090;
                edgeColorA     = 0xB08050;
                edgeColorB     = 0xA07040;
                break;

            case 3:  // track 3 — dark road
                roadColor      = 0x6F6C26;
                stripeColorA   = 0xB0B0B0;
                stripeColorB   = 0xA0A0A0;
                shadowColorA   = 0x909090;
                edgeColorA     = 0x606060;
                edgeColorB     = 0x505050;
                break;

            case 6:  // track 6 — light road
                roadColor      = 0xC9D9EA;
                stripeColorA   = 0xB0B0B0;
                stripeColorB   = 0xA0A0A0;
                shadowColorA   = 0x909090;
                edgeColorA     = 0x9A9AAE;
                edgeColorB     = 0x7C7C93;
                break;

            default:  // other tracks
                roadColor      = 0x8F8C46;
                stripeColorA   = 0xB0B0B0;
                stripeColorB   = 0xA0A0A0;
                shadowColorA   = 0x909090;
                edgeColorA     = 0x808080;
                edgeColorB     = 0x707070;
                break;
        }
    }

    public void paint(Graphics g)
    {
        graphics = g;
        drawTrack();
    }

    /**
     * Draw one frame of the track.
     *
     * Rows run from the horizon toward the viewer:
     * - laneOffsets[] are incremented by laneStep[] each row so the edges spread outward
     * - RaceEngine.curveOffsets[] gives each row's lateral curve offset
     * - getProfile() gives the object layout flags for each row
     */
    private void drawTrack()
    {
        // The clip is reset first because drawFrame leaves it narrowed to one sheet frame from the
        // previous call.
        graphics.setClip(0, 0, viewWidth, viewHeight);

        RaceEngine eng = RaceScreen.gameData;

        // State 2 is in 1/16 pixel steps from the view centre. For example, 160 puts racerX 10 px
        // right of halfWidth.
        int racerX = halfWidth + (eng.getState((byte) 2) >> 4);

        // Lateral drift of the road centre over the visible rows
        if (eng.targetIndex == -1)
        {
            // The road drifts opposite to the car. For example, state 2 of 160 gives slopeStep -40
            // px over the whole span.
            slopeStep = -eng.getState((byte) 2) >> 2;
        }
        else
        {
            slopeStep = -eng.getLateralPos(eng.targetIndex) >> 2;
        }

        // Fixed-point per-row lateral step (converted to screen coordinates via right shift)
        stepX = (slopeStep << 16) / trackSpan;
        // Starting center, offset by margin rows worth of stepX
        centerX = (halfWidth << 16) + (margin * stepX);

        // Pre-multiply lane step by margin to get initial offsets
        for (int i = 0; i < 4; i++)
            laneOffsets[i] = margin * laneStep[i];

        // blink flips on every call, so the one-pixel lift below alternates from frame to frame.
        blink = !blink;

        // ---- Background ----
        // bgScroll increments slowly (distance/4) giving a parallax scroll effect.
        // Drawn twice, left- and right-anchored at the offset, to tile the strip.
        bgScroll = eng.distance >> 2;
        // Resource 6 must be loaded first, or bgWidth is 0 and the remainder throws. For example,
        // distance 1000 gives bgScroll 250 and a raw offset of 250 >> 4 = 15.
        int bgOffset = (bgScroll >> 4) % bgWidth;
        // Java's % keeps the dividend's sign, so a negative distance needs this step to keep the
        // offset within 0 to bgWidth - 1.
        if (bgOffset < 0)
            bgOffset += bgWidth;

        graphics.drawImage(bgImage, bgOffset, 0, Graphics.TOP | Graphics.LEFT);
        // The RIGHT anchor ends this copy at bgOffset, so the two copies span bgOffset - bgWidth
        // to bgOffset + bgWidth. That fills the view only while bgWidth is at least viewWidth.
        graphics.drawImage(bgImage, bgOffset, 0, Graphics.TOP | Graphics.RIGHT);

        // ---- Road fill ----
        if (!GameCanvas.musicOn)
        {
            graphics.setColor(roadColor);
            graphics.fillRect(0, horizonY, viewWidth, trackHeight);
        }

        // Starting at -1 makes the first row count as a new cell. The start line is never drawn on
        // it.
        int prevCellIndex = -1;
        cellIndex = -1;
        int nextCurve = 0;
        int nextDir = 0;
        int nextShift = 0;
        boolean cellChanged;

        // Main loop: one iteration per row, from margin to trackSpan - 1
        for (int i = margin; i < trackSpan; i++, prevCellIndex = cellIndex, centerX += stepX)
        {
            // ---- 1) Build edgeX[] from lane offsets ----
            edgeX[0] = centerX - laneOffsets[3] * 3;
            // edgeX[] holds 16.16 values until step 2 turns them into pixels. The road edges lie
            // at 3 × laneOffsets[3] from the centre and the outermost entries at 4 ×.
            edgeX[1] = centerX + laneOffsets[3] * 3;

            edgeX[2] = edgeX[0] - laneOffsets[0];
            edgeX[3] = edgeX[1] + laneOffsets[0];
            edgeX[4] = edgeX[2] - laneOffsets[2];
            edgeX[5] = edgeX[3] + laneOffsets[2];
            edgeX[6] = centerX - (laneOffsets[3] << 2);
            edgeX[7] = centerX + (laneOffsets[3] << 2);

            // Far rows are drawn first, so anything drawn on a nearer row covers them.
            rowTop = horizonY + i - margin;
            rowBottom = horizonY - i - margin;

            // Get the cell index shown on this row
            if (eng.targetIndex == -1)
                cellIndex = eng.getRelativeIndex(i);
            else
                cellIndex = eng.getRelIndexFor(i, eng.targetIndex);

            // objectSpacing must be non-zero. cellMod 0 selects every objectSpacing-th cell for
            // roadside objects and signs.
            int cellMod = cellIndex % GameCanvas.objectSpacing;
            // Several far rows can show the same cell. Strips, signs and objects are drawn only on
            // the cell's first, farthest row.
            cellChanged = prevCellIndex != cellIndex;

            // ---- Decode cellFlags[cellIndex] ----
            cellFlags = eng.getProfile(cellIndex);
            // The finish line needs exactly 0xC0: bits 6 and 7 set, with no level bits and no
            // object bits.
            boolean finishLine = (cellFlags == 0xC0);
            boolean curveActive = ((cellFlags & 0x80) >> 7) == 1;
            curveLevel = (cellFlags & 0x30) >> 4;
            curveSide = (cellFlags & 0x40) >> 6;

            // Count curved cells; their level and side set the next frame's curve
            if (cellChanged && curveActive)
            {
                // nextShift takes the level of the last new curved cell even when that level is 0.
                // nextDir and nextCurve change only for levels above 0.
                nextShift = curveLevel;
                if (nextShift > 0)
                {
                    nextDir = curveSide;
                    // Counts distinct curved cells. For example, three cells of level 2 give a
                    // curve of 3 << 2 = 12 on the next frame.
                    nextCurve++;
                }
            }

            // From here on cellFlags holds only object bits 0-3, while curveLevel and curveSide
            // keep the decoded values.
            cellFlags &= 0xF;

            // ---- 2) Apply curve offset ----
            // Looked up by the remaining curve depth at this row and signed by curveDir.
            curveIndex = curveAmount - i < 0 ? 0 : curveAmount - i;
            edgeBase = RaceEngine.curveOffsets[curveIndex] * curveDir;

            // After this line every edgeX value is in pixels and includes the curve offset.
            for (int z = 0; z < edgeX.length; z++)
                edgeX[z] = edgeBase + (edgeX[z] >> 16);

            // ---- 3) Alternate road color per cell ----
            if ((cellIndex & 1) == 0)
                graphics.setColor(stripeColorA);
            else
                graphics.setColor(stripeColorB);

            // ---- 4) Start line on the transition into cell 0 ----
            if (cellIndex == 0 && prevCellIndex != -1 && prevCellIndex != cellIndex)
            {
                graphics.setColor(lineColor);
                if (edgeX[1] > 0)
                    graphics.drawLine(edgeX[0], rowTop, edgeX[0], rowBottom);
                if (edgeX[0] < viewWidth)
                    graphics.drawLine(edgeX[1], rowTop, edgeX[1], rowBottom);

                objSprites[2].draw(graphics, i, edgeX[0], rowBottom);
                objSprites[2].draw(graphics, i, edgeBase + (centerX >> 16), rowBottom);
            }

            // ---- 5) Road strip for a new cell ----
            if (cellChanged)
            {
                // Perspective depth: taller strips for near rows
                int depth = 1 + ((i - margin) >> 1);
                // Each strip is 1 + (i - margin)/2 rows tall, so it covers the following rows of
                // the same cell; 20 rows below the horizon gives 11. The shoulder is a third of
                // the road half-width.
                int shoulderWidth = laneOffsets[3] >> 16;

                // After masking, 0x8 means bit 3 alone, which marks a crossing row. Crossing rows
                // get no sign and no roadside objects.
                if (cellFlags == 0x8)
                {
                    // Crossing row: fill across the view and beside the road
                    if ((cellIndex & 1) == 0)
                        graphics.setColor(edgeColorB);
                    else
                        graphics.setColor(edgeColorA);

                    // This band reaches from i rows above rowBottom down to rowBottom, above the
                    // horizon.
                    graphics.fillRect(0, rowBottom - i, viewWidth, i);
                    if (edgeX[6] - (laneOffsets[3] >> 16) > 0)
                        graphics.fillRect(0, rowBottom, edgeX[6] - (laneOffsets[3] >> 16), i << 1);
                    if (edgeX[7] + (laneOffsets[3] >> 16) < viewWidth)
                        graphics.fillRect(edgeX[7] + (laneOffsets[3] >> 16), rowBottom,
                                          viewWidth - edgeX[7] + (laneOffsets[3] >> 16), i << 1);

                    // Color for the road strip drawn next on a crossing row.
                    if ((cellIndex & 1) == 0)
                        graphics.setColor(shadowColorA);
                    else
                        graphics.setColor(stripeColorB);
                }

                // Road area between edges
                if (edgeX[0] < 0)
                    edgeX[0] = 0;
                // Clamping overwrites edgeX[0] and edgeX[1], so a clamped side fails the tests
                // below and gets no shoulder. The edge check after the loop reads these same
                // values.
                if (edgeX[1] > viewWidth)
                    edgeX[1] = viewWidth;
                if (edgeX[0] < edgeX[1])
                    graphics.fillRect(edgeX[0], rowTop, edgeX[1] - edgeX[0], depth);

                // Road edges (white for even cells, red for odd)
                if ((cellIndex & 1) == 0)
                    graphics.setColor(lineColor);
                else
                    graphics.setColor(warnColor);

                if (edgeX[0] > 0)
                    graphics.fillRect(edgeX[0] - shoulderWidth, rowTop, shoulderWidth, depth);
                if (edgeX[1] < viewWidth)
                    graphics.fillRect(edgeX[1], rowTop, shoulderWidth, depth);

                // Marker sign on the side given by curveSide
                if (
                    !finishLine
                    && curveActive
                    && curveLevel > 0
                    && cellFlags != 0x8
                )
                {
                    int level = cellIndex % curveLevel;
                    int markerX;

                    // curveSide 0 puts the sign on the right, unflipped, and 1 puts it on the
                    // left, flipped. Either way it sits 4 × (laneOffsets[3] + laneOffsets[2]) from
                    // the centre, beyond edgeX[6] and edgeX[7].
                    if (curveSide == 0)
                    {
                        markerSprites[0].reversed = false;
                        markerX = edgeBase + (centerX + laneOffsets[3] * 4 + laneOffsets[2] * 4 >> 16);
                    }
                    else
                    {
                        markerSprites[0].reversed = true;
                        markerX = edgeBase + (centerX - laneOffsets[3] * 4 - laneOffsets[2] * 4 >> 16);
                    }

                    if (cellMod == 0 && level == 0 && cellMod == 0)
                        markerSprites[0].draw(graphics, i, markerX, rowTop);
                }
            }

            // ---- 6) Finish row lines ----
            if (finishLine)
            {
                graphics.setColor(stripeColorA);
                graphics.setColor(lineColor);
                // Cells with index mod 4 equal to 1 get right-side guides and those equal to 3 get
                // left-side guides; even cells get none. The long segment from laneOffsets[2] to 2
                // × laneOffsets[3] is drawn once per cell, and the inward ticks at its ends on
                // every row.
                if ((cellIndex & 3) == 1)
                {
                    // Right guide
                    if (cellChanged)
                        graphics.drawLine(edgeBase + (centerX + laneOffsets[2] >> 16), rowTop,
                                          edgeBase + (centerX + laneOffsets[3] + laneOffsets[3] >> 16), rowTop);

                    graphics.drawLine(edgeBase + (centerX + laneOffsets[2] >> 16), rowTop,
                                      edgeBase + (centerX + laneOffsets[2] + laneOffsets[0] >> 16), rowTop);
                    graphics.drawLine(edgeBase + (centerX + laneOffsets[3] + laneOffsets[3] >> 16), rowTop,
                                      edgeBase + (centerX + laneOffsets[3] + laneOffsets[3] - laneOffsets[0] >> 16), rowTop);
                }
                else if ((cellIndex & 3) == 3)
                {
                    // Left guide
                    if (cellChanged)
                        graphics.drawLine(edgeBase + (centerX - laneOffsets[2] >> 16), rowTop,
                                          edgeBase + (centerX - laneOffsets[3] - laneOffsets[3] >> 16), rowTop);

                    graphics.drawLine(edgeBase + (centerX - laneOffsets[2] >> 16), rowTop,
                                      edgeBase + (centerX - laneOffsets[2] - laneOffsets[0] >> 16), rowTop);
                    graphics.drawLine(edgeBase + (centerX - laneOffsets[3] - laneOffsets[3] >> 16), rowTop,
                                      edgeBase + (centerX - laneOffsets[3] - laneOffsets[3] + laneOffsets[0] >> 16), rowTop);
                }
            }

            // ---- 7) Roadside objects on the left (flag 1) and right (flag 2) ----
            if (cellChanged && cellMod == 0)
            {
                if (
                    !finishLine
                    && (cellFlags & 0xC) == 0
                )
                {
                    int objIdx = cellIndex & 1; // alternate between the two roadside sprites
                    int laneGap = laneOffsets[2] << 2;

                    int rt = 0;
                    // Curved cells start the loop at 4, so they get no roadside objects.
                    if (curveLevel > 0)
                        rt = 4;

                    // Each flagged side gets four sprites spaced 4 × laneOffsets[2] apart,
                    // starting 5 × laneOffsets[3] from the centre. objIdx flips each step, so the
                    // innermost sprite uses (cellIndex + 1) & 1.
                    for (int z = rt; z < 4; z++)
                    {
                        objIdx++;
                        objIdx = objIdx & 1;
                        int laneOffset = laneGap * z;

                        if ((cellFlags & 1) == 1)
                            objSprites[objIdx].draw(graphics, i, edgeBase + (centerX - laneOffsets[3] * 5 - laneOffset >> 16), rowTop);
                        if ((cellFlags & 2) == 2)
                            objSprites[objIdx].draw(graphics, i, edgeBase + (centerX + laneOffsets[3] * 5 + laneOffset >> 16), rowTop);
                    }
                }

                // ---- 8) Side marker sprites ("lo3" / "lo4") when flag 4 is set ----
                if ((cellFlags & 4) == 4)
                {
                    // Step 7 needs bits 2 and 3 clear and this step needs bit 2, so the two never
                    // run for the same cell. worker < 2 keeps 1 + worker inside markerSprites, so
                    // values 2 and 3 draw nothing.
                    int worker = cellFlags & 3;
                    if (worker < 2)
                    {
                        int objIdx = 0;
                        // Bit 3 puts the sign unflipped at edgeX[4] on the left; otherwise it is
                        // flipped at edgeX[5] on the right.
                        if ((cellFlags & 8) == 8)
                            markerSprites[1 + worker].reversed = false;
                        else
                        {
                            markerSprites[1 + worker].reversed = true;
                            objIdx = 1;
                        }

                        // "lo3" is hidden when difficulty is above 0
                        boolean draw = true;
                        if (worker == 0 && RaceEngine.difficulty > 0)
                            draw = false;

                        if (draw)
                            markerSprites[1 + worker].draw(graphics, i, edgeX[4 + objIdx], rowTop);
                    }
                }
            }

            // ---- 9) Racer cars whose slot lies on this row ----
            if (!eng.qualifying)
            {
                for (int z = 0; z < 5; z++)
                {
                    // Racers are drawn after the row's roadside objects and cover them. Lateral
                    // position is scaled by i/256; for example, 512 at row 32 lands 64 px from the
                    // road centre.
                    if (eng.getSlot(z, RaceEngine.SLOT_ROW) == i)
                    {
                        // Scale racer sprite by current depth
                        racerSprite.draw(graphics, i, edgeBase + (eng.getLateralPos(z) * i >> 8) + (centerX >> 16), rowTop);
                    }
                }
            }

            // ---- 10) Advance lane offsets for next row ----
            for (int z = 0; z < 4; z++)
                laneOffsets[z] += laneStep[z];
        }

        // ---- Curve push, road-edge check and frame sheet ----
        if (eng.targetIndex == -1)
        {
            int endY;
            if (
                GameCanvas.state.screenState == 17
            )
            {
                // Push the car sideways by the current curve
                int deviation = curveAmount * curveDir * eng.getState((byte) 1) >> 7;
                // This uses the curve drawn in this frame, before it is replaced below. For
                // example, curveAmount 40, curveDir 1 and state 1 of 64 give 40 × 64 >> 7 = 20.
                eng.applyLateralForce(deviation);

                // Flag whether the car overlaps a road edge
                int carHalf = sheetWidth >> 1;
                // The car must fit between the nearest row's edges with 10 px of slack on each
                // side. A 46-px sheet gives a half-width of 13.
                carHalf -= 10;

                if (
                    (racerX - carHalf) >= edgeX[0]
                    &&
                    (carHalf + racerX) <= edgeX[1]
                )
                {
                    eng.offRoad = false;
                }
                else
                {
                    eng.offRoad = true;
                }

                endY = viewHeight;
                if (
                    eng.getState((byte) 1) > 0
                    &&
                    eng.offRoad == true
                )
                {
                    // Sound 5 is requested on every such frame, not only on the lifted ones.
                    if (blink)
                        endY -= 1;

                    GameCanvas.playSound(5, false);
                }
            }
            else
            {
                endY = viewHeight;
            }

            // The frame row is state 5 minus (state 2 + 256) >> 9. For example, state 5 of 3 and
            // state 2 of -300 give 3 - (-1) = 4.
            int sheetTop = eng.getState((byte) 5) - ((eng.getState((byte) 2) + 256) >> 9);

            drawFrame(sheetTop, racerX, endY);
        }

        // Curve for the next frame
        curveAmount = nextCurve << nextShift;

        // A curveSide of 0 becomes -1 and 1 stays 1. A zero curve forces 0, so the next frame's
        // rows get no offset.
        curveDir = nextDir;
        if (curveAmount != 0)
        {
            if (curveDir == 0)
                curveDir = -1;
            else
                curveDir = 1;
        }
        else
        {
            curveDir = 0;
        }

        // Cap curve at max
        if (curveAmount > 88)
            curveAmount = 88;
    }

    /**
     * Draw one frame of the "c" sheet, selected by relY (clamped to 0..6),
     * bottom-centred at (x, y).
     */
    private void drawFrame(int relY, int x, int y)
    {
        // relY 0 shows the bottom frame of the sheet and 6 the top one. The clip keeps one frame
        // visible and stays set after return.
        if (relY > 6)
            relY = 6;
        if (relY < 0)
            relY = 0;

        graphics.setClip(x - (sheetWidth >> 1), y - frameHeight + 1, sheetWidth, frameHeight);
        graphics.drawImage(sheetImage, x, y + relY * frameHeight, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void release()
    {
        int i = 0;
        for (i = 0; i < 3; i++)
        {
            objSprites[i] = null;
        }

        objSprites = null;
        racerSprite = null;
        sheetImage = null;
        bgImage = null;
    }

    /**
     * Load a resource slot by index.
     * @param nres resource type index
     */
    public void loadResource(int nres)
    {
        // Once case 8 has run, indices 0-2 reach cases 6-8, and 3 or higher match no case.
        if (altTheme)
            nres += 6;

        try
        {
            switch (nres)
            {
                case 0:
                    // Size 0 makes signs twice their source width at the end of the depth range
                    // margin + trackHeight.
                    markerSprites[0] = new Sprite("lo2", margin, trackHeight, 0);
                    markerSprites[0].centered = true;
                    break;

                case 1:
                    markerSprites[1] = new Sprite("lo3", margin, trackHeight, 0);
                    markerSprites[1].centered = true;
                    break;

                case 2:
                    markerSprites[2] = new Sprite("lo4", margin, trackHeight, 0);
                    markerSprites[2].centered = true;
                    break;

                case 3:
                    // The racer car
                    racerSprite = new Sprite("r", margin, trackHeight, halfWidth + 8);
                    racerSprite.centered = true;
                    break;

                case 4:
                    // Seven-frame sheet drawn by drawFrame
                    sheetImage = ResourceLoader.loadImage("c");
                    sheetWidth = sheetImage.getWidth();
                    // Frames are stacked vertically, seven per sheet, so the height should be a
                    // multiple of 7 for frames to line up.
                    frameHeight = sheetImage.getHeight() / 7;
                    break;

                case 5:
                    // Sprite drawn on the start line
                    objSprites[2] = new Sprite("o08", margin, trackHeight, objectSize);
                    break;

                case 6:
                    // Background strip
                    bgImage = ResourceLoader.loadImage(new StringBuffer("bg").append(themeId).append("0").toString());
                    bgWidth = bgImage.getWidth();
                    break;

                case 7:
                    // First roadside sprite
                    objSprites[0] = new Sprite(new StringBuffer("o").append(themeGroup).append("0").toString(), margin, trackHeight, objectSize >> 1);
                    objSprites[0].centered = true;
                    break;

                case 8:
                    // Second roadside sprite
                    objSprites[1] = new Sprite(new StringBuffer("o").append(themeGroup).append("1").toString(), margin, trackHeight, objectSize >> 1);
                    objSprites[1].centered = true;
                    altTheme = true;
                    break;
            }
        }
        catch (Exception e)
        {
            // a failed load leaves its slot empty
        }
    }

}
