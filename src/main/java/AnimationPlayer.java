/*
 * Loads frame-based sprite animations from binary resources, times their playback and draws them
 * through the shared SpriteRenderer, using a static cache of decoded image pieces that all players
 * share. loadSequence parses a resource into a sequence record and queues each new image piece in
 * pendingDecodes; processPending must then run once per queued entry, while getPendingCount is
 * nonzero, to decode the pieces into cachedPieces before frames using them are drawn. A player
 * takes its sequences through setData, which raises per-slot reference counts; unload lowers them
 * and frees slots that no player still uses. advance moves a fixed-point clock, and draw renders
 * the current frame, compositing through a pooled offscreen image when the renderer's tint, scale,
 * rotation, mode or blur differ from the values draw checks. Static helpers also handle image
 * records (Object[5] holding graphics, image and viewport) and outlined font records.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sequence record is an Object[6]: [0] per-frame spans, [1] per-frame start times, [2] a link
 * table (present only with more than one frame), [3] origin x, origin y, width, height and total
 * duration, [4] a one-element loop flag, [5] the frame records. A frame record is an Object[5]
 * holding its layers at [0], image entries at [2], a one-element delay at [3] and its parent
 * sequence at [4].
 */
public final class AnimationPlayer {

	/**
	 * All sequences this player can switch between with play; null after unload.
	 */
	private Object[][]		sequences;
	/**
	 * The entry of sequences now playing; getSequenceIndex finds it again by identity.
	 */
	private Object			currentSequence[];
	private int		frameIndex;
	/**
	 * Time spent in the current frame, in fixed point with fixedPointShift fraction bits, so 1024
	 * is one whole frame unit.
	 */
	private int		frameTime;
	/**
	 * Set from play's reset argument; when true, advance drops the time left over after a frame
	 * change instead of carrying it into the next frame.
	 */
	private boolean	looping;
	/**
	 * -2 takes the count from the sequence's own loop flag, -1 repeats endlessly, and a positive
	 * number is how many passes to play.
	 */
	private int		repeatMode;
	/**
	 * Passes still to play: a negative value means endless, zero means finished, and advance then
	 * holds the last frame.
	 */
	private int		repeatsLeft;
	/**
	 * Offscreen buffers lent out during a draw call.
	 */
	private static Vector	bufferPool;
	/**
	 * Buffers returned after a draw; later draws from any player reuse one that is large enough.
	 */
	private static Vector	freeBuffers;
	/**
	 * Multiplier applied to advance's time; fixedPointOne plays at normal speed.
	 */
	private int		timeScale	= fixedPointOne;
	/**
	 * Wraps back to frame 0 since the last setFrame.
	 */
	private int		cycles;

	/**
	 * Plays with each sequence's own loop flag; copy uses this to keep repeat mode -2.
	 */
	private AnimationPlayer(Object[][] sequences) {
		setData(sequences, -2);
	}

	/**
	 * looping true repeats endlessly and false plays once; setData starts sequence 0.
	 */
	public AnimationPlayer(Object[][] sequences, boolean looping) {
		setData(sequences, looping ? -1 : 1);
	}

	public AnimationPlayer(Object[] sequence, boolean looping) {
		this(new Object[][]{ sequence }, looping);
	}

	public AnimationPlayer() {
	}

	/**
	 * Returns a new player over the same sequence records, which raises their reference counts
	 * again. The playback position is not copied, and any repeat mode other than -2 and -1 becomes
	 * a single pass.
	 */
	public final AnimationPlayer copy() {
		if (repeatMode == -2) {
			return new AnimationPlayer(sequences);
		}
		return new AnimationPlayer(sequences, repeatMode == -1);
	}

	/**
	 * Releases any previous set first, so its counts drop before the new set's counts rise. Always
	 * starts sequence 0 with the given repeat mode.
	 */
	private void setData(Object[][] sequences, int repeatMode) {
		if (this.sequences != null) {
			unload();
		}
		this.sequences = sequences;
		int i = sequences.length;
		while (--i >= 0) {
			adjustRefCounts(sequences[i], 1);
		}
		play(0, repeatMode, true);
	}

	/**
	 * Number of frame records in the current sequence, linked ones included.
	 */
	public final int getFrameCount() {
		return ((Object[][])currentSequence[5]).length;
	}

	/**
	 * Moves the clock by time scaled by timeScale; with the default 1024, advance(2) adds 2048.
	 * Example with a 3-unit frame: two calls of advance(2) reach 4096, whose whole part 4 is at
	 * least 3, so 3072 is taken off, leaving 1024 unless looping zeroes it, and the next frame
	 * starts. Zero or negative time is added unscaled.
	 */
	public final void advance(int time) {
		// A positive time whose scaled product comes out zero while timeScale is positive is
		// bumped to 1, so the call still moves the clock.
		if (time > 0 && (time = time * timeScale) == 0 && timeScale > 0) {
			time = 1;
		}
		int frameSpan;
		int frameSpanFP = (frameSpan = getFrameSpan(currentSequence, frameIndex)) << fixedPointShift;
		frameTime += time;
		// One call can pass several frames when time exceeds the current span.
		while ((frameTime >> fixedPointShift) >= frameSpan) {
			frameTime -= frameSpanFP;
			if (looping) {
				frameTime = 0;
			}

			Object[] currentSequence = this.currentSequence;
			final int count = ((Object[][])currentSequence[5]).length;
			frameIndex++;
			if (frameIndex >= count) {
				// Endless play keeps repeatsLeft at -1, so only a positive count can reach zero
				// here.
				if (repeatsLeft > 0) {
					repeatsLeft--;
				}
				// Finished: hold on the last frame one fixed-point step short of its end, so the
				// loop test stays false on later calls.
				if (repeatsLeft == 0) {
					frameIndex = count - 1;
					frameTime = frameSpanFP - 1;
					break;
				}
				// More passes remain, so wrap to the first frame.
				frameIndex = 0;
				cycles++;
			}
			frameSpanFP = (frameSpan = getFrameSpan(currentSequence, frameIndex)) << fixedPointShift;
		}
	}

	/**
	 * Draws the current frame with its origin at (x, y). When nothing needs compositing, the frame
	 * goes straight to the renderer. Otherwise it is drawn into an offscreen buffer, or its single
	 * image layer is used as is, and that image is then rendered with the renderer's current
	 * effects.
	 */
	public final void draw(Graphics g, int x, int y) {
		// Points the shared renderer at g before any of its state is read.
		GameScreen.getRenderer().setGraphics(g);
		final Object[] sequence = currentSequence;
		final Object[] animationFrame = getFrame(sequence, frameIndex);
		final int[][] frameData = (int[][])animationFrame[0];
		final int layerCount = frameData.length;
		if (layerCount == 0) {
			return;
		}
		final SpriteRenderer renderer = GameScreen.getRenderer();
		final int tint = renderer.getTint();
		// time since the start of the sequence, in whole frame units
		final int time = ((int[])currentSequence[1])[frameIndex] + (frameTime >> fixedPointShift);
		// A tint with zero alpha draws nothing.
		if ((tint & 0xFF000000) == 0) {
			return;
		}
		// By default the frame sits in the buffer at the sequence origin; a single image layer
		// replaces this with its own position.
		int left = ((int[])sequence[3])[0];
		int top = ((int[])sequence[3])[1];
		boolean usePiece = false;
		int flags = 0;
		boolean complexTransform = false;
		Object[] bufferGroup = null;
		// Compositing is considered only when the renderer state differs from these values; blur
		// alone always forces it.
		if (renderer.getTint() != -8355712 || renderer.getScaleX() != 1024 || renderer.getScaleY() != 1024 || renderer.getRotation() != 0 || renderer.getMode() != 0 || renderer.getBlurX() > 1 || renderer.getBlurY() > 1) {
			if (renderer.getBlurX() > 1 || renderer.getBlurY() > 1) {
				complexTransform = true;
			}
			// The first layer of type 1, 5, 7 or 9 decides the case: it forces compositing and
			// ends the scan. Other types are skipped.
			for (int i = 0; i < layerCount; i++) {
				int[] layerBounds;
				switch ((layerBounds = frameData[i])[0]) {
					case 5 :
					case 1 :
						// a single image layer can be drawn directly without an offscreen buffer
						if (layerCount == 1) {
							usePiece = true;
							// The position is negated, so the final render at -left, -top lands on
							// the layer's own offset.
							left = -layerBounds[1];
							top = -layerBounds[2];
							bufferGroup = getCachedPiece(layerBounds[3]);
							// Bit 0 and bit 1 of the layer flags become render transform values 1
							// and 2.
							final int pieceFlags = layerBounds[4];
							if ((pieceFlags & 1) != 0) {
								flags = 1;
							}
							if ((pieceFlags & 2) != 0) {
								flags |= 2;
							}
						}
						break;
					case 9 :
					case 7 :
						break;
					default :
						continue;
				}
				complexTransform = true;
				break;
			}
		}
		// Any tint other than this value needs the image path, even without qualifying layers.
		if (tint != -8355712) {
			complexTransform = true;
		}
		if (!complexTransform) {
			drawFrame(sequence, x, y, time);
			return;
		}
		// Looks for a pooled buffer at least w by h, scanning from the most recently returned.
		if (!usePiece) {
			final int w = ((int[])sequence[3])[2];
			final int h = ((int[])sequence[3])[3];
			if (bufferPool == null) {
				AnimationPlayer.bufferPool = new Vector();
				AnimationPlayer.freeBuffers = new Vector();
			}
			boolean fits = false;
			int index = freeBuffers.size();
			while (--index >= 0) {
				bufferGroup = (Object[])freeBuffers.elementAt(index);
				// Clears the viewport so getClipWidth and getClipHeight report the full image size
				// for the fit test.
				setViewport(bufferGroup, 0, 0);
				if (w <= getClipWidth(bufferGroup) && h <= getClipHeight(bufferGroup)) {
					freeBuffers.removeElementAt(index);
					fits = true;
					break;
				}
			}
			if (!fits) {
				// New buffers get 20% headroom so slightly larger frames can reuse them; a 50 by
				// 40 frame gets a 60 by 48 image.
				final int newW = w * 12 / 10;
				final int newH = h * 12 / 10;
				bufferGroup = new Object[5];
				setImage(bufferGroup, Image.createImage(newW, newH));
			}
			// Narrows the viewport and clip to exactly the frame size.
			if (w != getClipWidth(bufferGroup) || h != getClipHeight(bufferGroup)) {
				setViewport(bufferGroup, w, h);
			}
			// Marked as in use until the render below ends.
			bufferPool.addElement(bufferGroup);
			// The renderer state is saved and reset, keeping only its flags, so the frame is drawn
			// into the buffer with reset attributes; restore brings back the caller's state.
			renderer.save();
			final int flags2 = renderer.getFlags();
			renderer.resetAttributes();
			renderer.setFlags(flags2);
			renderer.fillBackground(bufferGroup, w, h);
			renderer.setTranslation(0, 0);
			renderer.setRenderTarget(bufferGroup);
			// Drawn at the origin offset, so the frame's content starts inside the buffer.
			drawFrame(sequence, left, top, time);
			renderer.restore();
		}
		int translateX = renderer.getTranslateX();
		int translateY = renderer.getTranslateY();
		// Anchor 20 is Graphics.TOP | Graphics.LEFT; the previous translation is put back
		// afterwards.
		renderer.setTranslation(x, y);
		renderer.renderImage(bufferGroup, -left, -top, flags, 20);
		renderer.setTranslation(translateX, translateY);
		// Only pooled buffers go back to the free list; a cached piece stays in the piece cache.
		if (!usePiece) {
			AnimationPlayer.bufferPool.removeElement(bufferGroup);
			AnimationPlayer.freeBuffers.addElement(bufferGroup);
		}
	}

	/**
	 * Switches to sequence sequenceId and restarts at its first frame; reset becomes the looping
	 * flag that advance uses.
	 */
	public final void play(int sequenceId, int repeatMode, boolean reset) {
		this.currentSequence = sequences[sequenceId];
		this.repeatMode = repeatMode;
		this.looping = reset;
		setFrame(0);
	}

	/**
	 * Finds currentSequence by identity and relies on it being one of sequences, which play
	 * ensures.
	 */
	public final int getSequenceIndex() {
		int i = 0;
		while (currentSequence != sequences[i]) {
			i++;
		}
		return i;
	}

	public final int getSequenceCount() {
		return sequences.length;
	}

	/**
	 * Jumps to frame i and restarts timing and pass counting. With repeat mode -2, the sequence's
	 * loop flag picks endless (-1) or one pass (1).
	 */
	public final void setFrame(int i) {
		this.frameIndex = i;
		cycles = 0;
		if (repeatMode == -2) {
			repeatsLeft = (((boolean[])currentSequence[4])[0] ? -1 : 1);
		} else {
			repeatsLeft = repeatMode;
		}
		frameTime = 0;
	}

	/**
	 * True once a counted repeat has used its last pass; endless play never finishes.
	 */
	public final boolean isFinished() {
		return repeatsLeft == 0;
	}

	/**
	 * Origin and size come from the sequence header; draw uses the origin as the frame's offset in
	 * its buffer.
	 */
	public final int getOriginX() {
		return ((int[])currentSequence[3])[0];
	}

	public final int getOriginY() {
		return ((int[])currentSequence[3])[1];
	}

	public final int getWidth() {
		return ((int[])currentSequence[3])[2];
	}

	public final int getHeight() {
		return ((int[])currentSequence[3])[3];
	}

	/**
	 * Despite its name, the argument indexes a frame of the current sequence; the result is that
	 * frame's stored delay byte.
	 */
	public final int getFrameDelay(int sequenceIndex) {
		return ((int[])getFrame(currentSequence, sequenceIndex)[3])[0];
	}

	/**
	 * Drops this player's references. It clears slot 1 of each frame and lowers the piece
	 * reference counts. It then frees every cache slot whose count is zero and that holds a
	 * decoded piece, marking its key -1 so loadSequence can reuse it. Pieces still counted by
	 * other players stay cached.
	 */
	public final void unload() {
		if (sequences == null) {
			return;
		}
		int sequenceId = sequences.length;
		while (--sequenceId >= 0) {
			Object[] sequence;
			// Linked frames share a record with the frame they point to, so the same record may be
			// cleared more than once.
			int frame = ((Object[][])(sequence = sequences[sequenceId])[5]).length;
			while (--frame >= 0) {
				Object[] frameEntry;
				if (((frameEntry = ((Object[][])sequence[5])[frame])[1]) != null) {
					frameEntry[1] = null;
				}
			}
			adjustRefCounts(sequence, -1);
		}
		// Scans the whole shared cache, not only this player's slots.
		sequenceId = AnimationPlayer.cachedPieces.size();
		while (--sequenceId >= 0) {
			if (AnimationPlayer.refCounts[sequenceId] == 0 && getCachedPiece(sequenceId) != null) {
				AnimationPlayer.cachedPieces.setElementAt(null, sequenceId);
				AnimationPlayer.cacheKeys[sequenceId] = -1;
			}
		}
		sequences = null;
	}

	/**
	 * Span of a frame in whole time units; Integer.MAX_VALUE for a frame with no end.
	 */
	private static int getFrameSpan(Object[] sequence, int frameIndex) {
		return ((int[])sequence[0])[frameIndex];
	}

	/**
	 * Draws the frame of sequence that covers the given time, translated to (x, y). Example with
	 * spans 2, 3, 4: the starts are 0, 2 and 5 and the total is 9, so time 11 wraps to 2 and picks
	 * frame 1.
	 */
	private static void drawFrame(Object[] sequence, int x, int y, int time) {
		final int totalDuration;
		// The total stays Integer.MAX_VALUE when any frame is endless, so no wrapping happens
		// then.
		if (time >= (totalDuration = ((int[])sequence[3])[4])) {
			time %= totalDuration;
		}
		// find the last frame starting at or before the given time
		int frameIndex;
		int frameCount = ((int[])sequence[0]).length;
		while (true) {
			if (--frameCount < 0) {
				frameIndex = -1;
				break;
			}
			if (time >= ((int[])sequence[1])[frameCount]) {
				frameIndex = frameCount;
				break;
			}
		}
		final Object[] frame = ((Object[][])sequence[5])[frameIndex];
		final SpriteRenderer renderer = GameScreen.getRenderer();
		// Saved so the caller's translation is unchanged afterwards.
		final int translateX = renderer.getTranslateX();
		final int translateY = renderer.getTranslateY();
		renderer.setTranslation(x, y);
		final int length = ((int[][])frame[0]).length;
		for (int i = 0; i < length; i++) {
			int[] layer;
			int type;
			// Type 1 is an image piece from the shared cache; other types carry a colour at index
			// 1 and four coordinates.
			if ((type = (layer = ((int[][])frame[0])[i])[0]) == 1) {
				final int pieceX = layer[1];
				final int pieceY = layer[2];
				final Object[] cachedPiece = getCachedPiece(layer[3]);
				final int pieceFlags = layer[4];
				int transform = 0;
				if ((pieceFlags & 0x1) != 0x0) {
					transform = 1;
				}
				if ((pieceFlags & 0x2) != 0x0) {
					transform |= 2;
				}
				renderer.renderImage(cachedPiece, pieceX, pieceY, transform, 20);
			} else {
				renderer.setColor(layer[1]);
				// Type 4 is a line between two points and type 2 a filled rectangle; other types
				// only set the colour.
				if (type == 4) {
					renderer.drawLine(layer[2], layer[3], layer[4], layer[5]);
				} else if (type == 2) {
					renderer.fillTransformedRect(layer[2], layer[3], layer[4], layer[5]);
				}
			}
		}
		renderer.setTranslation(translateX, translateY);
	}

	private static Object[] getFrame(Object[] sequence, int frameIndex) {
		return ((Object[][])sequence[5])[frameIndex];
	}

	/**
	 * A frame is linked when the sequence has more than one frame and its link byte is not 255. A
	 * linked frame shares the record of the frame that the byte indexes and has no data of its own
	 * in the resource. Single-frame sequences have no link table.
	 */
	private static boolean isLinkedFrame(Object[] sequence, int frameIndex) {
		return ((Object[][])sequence[5]).length > 1 && ((int[])sequence[2])[frameIndex] != 255;
	}

	/**
	 * Gives a new frame its one-element delay holder and parent link; root frames also get the
	 * shared empty layer and image arrays, so they draw nothing.
	 */
	private static void initFrame(Object[] frame, boolean isRoot, Object[] parent) {
		frame[3] = new int[1];
		if (isRoot) {
			frame[2] = AnimationPlayer.emptyFrames;
			frame[0] = AnimationPlayer.emptyLayers;
		}
		frame[4] = parent;
	}

	/**
	 * Builds palettes from a list resource of 4-byte resource ids, one palette per id. Each
	 * palette resource is packed 3-byte red, green, blue triples, turned into opaque ARGB, so 300
	 * bytes give 100 colours. A failing read is ignored and the loop goes on with the next id.
	 */
	public static void loadPalettes() {
		final byte[] data = GameScreen.loadResource(720899);
		final int length = data.length >> 2;
		final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		AnimationPlayer.palettes = new int[length][];
		for (int i = 0; i < length; i++) {
			try {
				final int resourceId = dis.readInt();
				final byte[] resource = GameScreen.loadResource(resourceId);
				final int colorCount = resource.length / 3;
				AnimationPlayer.palettes[i] = new int[colorCount];
				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(resource);
				for (int j = 0; j < colorCount; j++) {
					final int red = byteArrayInputStream.read();
					final int green = byteArrayInputStream.read();
					final int blue = byteArrayInputStream.read();
					AnimationPlayer.palettes[i][j] = red << 16 | green << 8 | blue | 0xFF000000;
				}
				// colour 0 is transparent
				AnimationPlayer.palettes[i][0] = 0;
			} catch (IOException ex) {}
		}
	}

	/**
	 * Shared one-frame, zero-layer frame list used by every sequence loaded with id -1.
	 */
	private static Object defaultSequences[][];
	/**
	 * Single zero, used as both the start-time table and the link table of the default sequence.
	 */
	private static final int defaultIntArray[] = new int[1];
	/**
	 * Single endless span for the default sequence.
	 */
	private static final int unboundedLengths[] = { Integer.MAX_VALUE };
	private static final int fixedPointShift = 10;
	private static final int fixedPointOne = 1 << fixedPointShift;
	private static final int emptyLayers[][];
	private static final Object emptyFrames[][];
	/**
	 * Holds a piece's cache slot and transform while parsing; shared by all loads, and read back
	 * into the layer right after being set.
	 */
	private static final int[] scratchPair = new int[2];

	/**
	 * Parses resource id into a sequence record, or returns the shared empty default for id -1;
	 * returns null when reading fails. New image pieces are registered in the cache and queued for
	 * processPending. Reference counts are raised later, when a player takes the record in
	 * setData.
	 */
	public static Object[] loadSequence(int id, final boolean forClipPath) {
		// Restarts decoding from the first queued entry; processPending skips entries already
		// decoded because their slots hold a piece.
		AnimationPlayer.pendingIndex = 0;
		Object[] result = null;
		try {
			final Object[] sequence = new Object[6];
			// The total duration starts as Integer.MAX_VALUE and is replaced below only when every
			// frame has a finite span.
			sequence[3] = new int[5];
			sequence[4] = new boolean[1];
			((int[])sequence[3])[4] = Integer.MAX_VALUE;
			if (id == -1) {
				if (AnimationPlayer.defaultSequences == null) {
					(AnimationPlayer.defaultSequences = new Object[1][])[0] = new Object[5];
					initFrame(AnimationPlayer.defaultSequences[0], true, sequence);
				}
				sequence[5] = AnimationPlayer.defaultSequences;
				sequence[0] = AnimationPlayer.unboundedLengths;
				sequence[2] = AnimationPlayer.defaultIntArray;
				sequence[1] = AnimationPlayer.defaultIntArray;
			} else {
				AnimationPlayer.pendingIndex = 0;
				final DataInputStream dataInputStream = GameScreen.getDataStream(id);
				// frame lengths are stored as bytes unless bit 1 of the header is set
				final boolean byteLengths = (dataInputStream.read() & 0x2) == 0x0;
				// The frame count is one byte, so at most 255 frames.
				final int animCount = dataInputStream.read();
				sequence[0] = new int[animCount];
				sequence[1] = new int[animCount];
				if (animCount > 1) {
					sequence[2] = new int[animCount];
				}
				sequence[5] = new Object[animCount][];
				((boolean[])sequence[4])[0] = (dataInputStream.read() == 1);
				// After the loop byte come one skipped byte, signed origin x and y, unsigned width
				// and height, and another skipped byte.
				dataInputStream.read();
				((int[])sequence[3])[0] = dataInputStream.readByte();
				((int[])sequence[3])[1] = dataInputStream.readByte();
				((int[])sequence[3])[2] = dataInputStream.read();
				((int[])sequence[3])[3] = dataInputStream.read();
				dataInputStream.read();
				// Link bytes come first for all frames. Only frames that own data get a record
				// now; linked ones are filled in after the whole stream is read.
				for (int i = 0; i < animCount; ++i) {
					final int nextAnim = dataInputStream.read();
					if (animCount > 1) {
						((int[])sequence[2])[i] = nextAnim;
					}
					if (!isLinkedFrame(sequence, i)) {
						((Object[][])sequence[5])[i] = new Object[5];
						initFrame(((Object[][])sequence[5])[i], false, sequence);
					}
				}
				boolean infinite = false;
				int duration = 0;
				// Spans are bytes or unsigned shorts. Start times are running sums, so spans 2, 3,
				// 4 give starts 0, 2, 5 and a total of 9. A zero span means the frame never ends.
				for (int j = 0; j < animCount; j++) {
					int dur;
					if (byteLengths) {
						dur = dataInputStream.read();
					} else {
						dur = dataInputStream.readShort() & 0xFFFF;
					}
					if (dur == 0) {
						dur = Integer.MAX_VALUE;
						infinite = true;
					}
					((int[])sequence[0])[j] = dur;
					((int[])sequence[1])[j] = duration;
					duration += dur;
				}
				if (!infinite) {
					((int[])sequence[3])[4] = ((int[])sequence[1])[animCount - 1] + ((int[])sequence[0])[animCount - 1];
				}
				dataInputStream.read();

				// Frame data follows only for frames that own it, in frame order.
				for (int k = 0; k < animCount; k++) {
					if (!isLinkedFrame(sequence, k)) {
						final Object[] frame = ((Object[][])sequence[5])[k];
						((int[])frame[3])[0] = dataInputStream.read();
						// Frame layout: delay byte, a skipped byte, image entry count, five bytes
						// per image entry that are read and dropped, then a signed short layer
						// count.
						dataInputStream.read();
						final int frameImageCount;
						if ((frameImageCount = dataInputStream.read()) == 0) {
							frame[2] = AnimationPlayer.emptyFrames;
						} else {
							frame[2] = new Object[frameImageCount][];
						}
						for (int frameX = 0; frameX < frameImageCount; frameX++) {
							dataInputStream.read();
							dataInputStream.readByte();
							dataInputStream.readByte();
							dataInputStream.read();
							dataInputStream.read();
							((Object[][])frame[2])[frameX] = new Object[0];
						}
						final int totalPieceCount;
						if ((totalPieceCount = dataInputStream.readShort()) == 0) {
							frame[0] = AnimationPlayer.emptyLayers;
						} else {
							frame[0] = new int[totalPieceCount][];
						}
						for (int m = 0; m < totalPieceCount; m++) {
							final int pieceType;
							int[] layer;
							// A type 1 layer has signed x and y, a packed byte (high nibble scale
							// minus one, low nibble transform), a 4-byte image id and a mode byte.
							if ((pieceType = dataInputStream.read()) == 1) {
								layer = new int[5];
								layer[1] = dataInputStream.readByte();
								layer[2] = dataInputStream.readByte();
								final int packed = dataInputStream.read();
								// Example: packed 0x21 gives scale 3, transform 1 and a cache
								// offset of 512.
								final int scale = (packed >> 4) + 1;
								final int transform = packed & 0xF;
								final int imageID = dataInputStream.readInt();
								final int mode = dataInputStream.read();
								final int[] slotResult = scratchPair;
								slotResult[1] = 0;
								// The cache key is image id, mode and this scale-derived offset;
								// the transform is not part of it and is applied by drawFrame from
								// the layer.
								final int offset = scale - 1 << 8;
								final int existing;
								if ((existing = findCacheSlot(imageID, mode, offset)) == -1) {
									int slot;
									// reuse a freed slot, or append a new one
									if ((slot = findCacheSlot(-1, 0, 0)) == -1) {
										if ((slot = cachedPieces.size()) == cacheKeys.length) {
											final int[] newKeys = new int[slot << 1];
											final byte[] newModes = new byte[slot << 1];
											final short[] newRefCounts = new short[slot << 1];
											final short[] newOffsets = new short[slot << 1];
											System.arraycopy(cacheKeys, 0, newKeys, 0, slot);
											System.arraycopy(cacheModes, 0, newModes, 0, slot);
											System.arraycopy(refCounts, 0, newRefCounts, 0, slot);
											System.arraycopy(cacheOffsets, 0, newOffsets, 0, slot);
											cacheKeys = newKeys;
											cacheModes = newModes;
											refCounts = newRefCounts;
											cacheOffsets = newOffsets;
										}
										// Only appended slots need a zero count; reused ones were
										// freed at count zero.
										refCounts[slot] = 0;
									}
									cacheKeys[slot] = imageID;
									cacheModes[slot] = (byte)mode;
									cacheOffsets[slot] = (short)offset;
									if (slot == cachedPieces.size()) {
										cachedPieces.addElement(null);
									}
									// queue the image for decoding, kept sorted by image id
									if (pendingDecodes == null) {
										// 270 ints hold 54 entries of five: slot, image id, mode,
										// transform (always 0 here) and scale multiplier.
										pendingDecodes = new int[270];
									}
									int pos;
									// Doubles the queue when the next entry would not fit.
									if ((pos = pendingCount * 5) == pendingDecodes.length) {
										final int[] newPending = new int[pendingDecodes.length << 1];
										System.arraycopy(pendingDecodes, 0, newPending, 0, pos);
										pendingDecodes = newPending;
									}
									pendingDecodes[pos] = slot;
									pendingDecodes[pos + 1] = imageID;
									pendingDecodes[pos + 2] = mode;
									pendingDecodes[pos + 3] = 0;
									pendingDecodes[pos + 4] = scale;
									pendingCount++;
									// Insertion step: the new five-int entry is swapped backward
									// while its image id is smaller than the previous entry's,
									// keeping the queue ordered by image id.
									for (; pos > 0 && pendingDecodes[pos + 1] < pendingDecodes[pos + 1 - 5]; pos -= 5) {
										int remaining = 5;
										int lower = pos - 5;
										int upper = pos;
										final int[] pending = pendingDecodes;
										while (--remaining >= 0) {
											final int tmp = pending[upper];
											pending[upper] = pending[lower];
											pending[lower] = tmp;
											upper++;
											lower++;
										}
									}
									slotResult[0] = slot;
									slotResult[1] = transform;
								} else {
									// The same image, mode and scale is already cached or queued,
									// so this layer shares its slot.
									slotResult[0] = existing;
									slotResult[1] = transform;
								}
								layer[3] = scratchPair[0];
								layer[4] = scratchPair[1];
							} else {
								// Other layers have a 4-byte colour and two signed bytes for the
								// first point. Line layers (type 4) read two more signed bytes for
								// the second point; other types read two unsigned bytes.
								final int color = dataInputStream.readInt();
								layer = new int[6];
								layer[2] = dataInputStream.readByte();
								layer[3] = dataInputStream.readByte();
								if (pieceType == 4) {
									layer[4] = dataInputStream.readByte();
									layer[5] = dataInputStream.readByte();
								} else {
									layer[4] = dataInputStream.read();
									layer[5] = dataInputStream.read();
								}
								layer[1] = color;
							}
							layer[0] = pieceType;
							((int[][])frame[0])[m] = layer;
						}
					}
				}
				dataInputStream.close();
				// Linked frames now point at the records of the frames their link bytes name,
				// sharing layers and delay.
				if (animCount > 1) {
					for (int l = 0; l < animCount; l++) {
						final int linkedFrame = ((int[])sequence[2])[l];
						if (isLinkedFrame(sequence, l)) {
							((Object[][])sequence[5])[l] = ((Object[][])sequence[5])[linkedFrame];
						}
					}
				}
			}
			result = sequence;
		} catch (IOException notfound) {
		}
		// Still null when the stream could not be read or parsed.
		return result;
	}

	public static Object[] loadSequenceDefault(final int id) {
		return loadSequence(id, false);
	}

	/**
	 * Loads each id in order; a failed load leaves a null entry, which adjustRefCounts skips.
	 */
	public static Object[][] loadSequences(final int[] ids) {
		final Object[][] sequences = new Object[ids.length][];
		for (int i = 0; i < ids.length; i++) {
			sequences[i] = loadSequence(ids[i], false);
		}
		return sequences;
	}

	/**
	 * Decodes the piece described by resource imageID at its own scale and returns the Image from
	 * the record.
	 */
	public static Image loadImage(final int imageID) {
		return (Image)loadCachedImage(imageID, 0, 1024)[2];
	}

	/**
	 * Reads the piece descriptor from resource piece: a packed byte whose high nibble is scale
	 * minus one, an image id and a mode. It decodes the piece untransformed at that scale and
	 * stores the record in imageCacheMap under a string key ending in the piece id. Returns null
	 * for piece -1.
	 */
	private static Object[] loadCachedImage(final int piece, final int transform, final int scale) {
		Object[] image = null;
		if (piece != -1) {
			final DataInputStream dataInputStream = GameScreen.getDataStream(piece);
			try {
				final int pieceScale = (dataInputStream.read() >> 4) + 1;
				final int imageID = dataInputStream.readInt();
				final int mode = dataInputStream.read();
				dataInputStream.close();
				image = decodeImage(imageID, mode, 0, pieceScale << 10);
			} catch (IOException ex) {}
			if (AnimationPlayer.imageCacheMap == null) {
				AnimationPlayer.imageCacheMap = new Hashtable();
			}
			final String key = new StringBuffer().append("").append(0).append(".").append(1024).append(".").append(1024).append(".").append(piece).toString();
			AnimationPlayer.imageCacheMap.put(key, image);
		}
		return image;
	}

	/**
	 * Image records from loadCachedImage, keyed by string.
	 */
	private static Hashtable imageCacheMap;
	/**
	 * Queue of images to decode, five ints per entry, sorted by image id; null when empty.
	 */
	private static int[] pendingDecodes;
	private static int pendingCount;
	/**
	 * Next entry processPending will decode.
	 */
	private static int pendingIndex;

	public static int getPendingCount() {
		return AnimationPlayer.pendingCount;
	}

	/**
	 * Decodes one queued entry per call into its cache slot, skipping slots that already hold a
	 * piece. After the last entry the queue is dropped and both counters reset, so callers loop
	 * while getPendingCount() is nonzero. The stored scale multiplier is shifted into fixed point,
	 * so 2 becomes 2048.
	 */
	public static void processPending() {
		final int slotPos;
		final int imagePos = (slotPos = AnimationPlayer.pendingIndex * 5) + 1;
		final int modePos = imagePos + 1;
		final int transformPos = modePos + 1;
		final int scalePos = transformPos + 1;
		int slot;
		if (getCachedPiece(slot = AnimationPlayer.pendingDecodes[slotPos]) == null) {
			final Object[] rcImage = decodeImage(AnimationPlayer.pendingDecodes[imagePos], AnimationPlayer.pendingDecodes[modePos], AnimationPlayer.pendingDecodes[transformPos], AnimationPlayer.pendingDecodes[scalePos] << 10);
			AnimationPlayer.cachedPieces.setElementAt(rcImage, slot);
		}
		if (++AnimationPlayer.pendingIndex == AnimationPlayer.pendingCount) {
			AnimationPlayer.pendingDecodes = null;
			AnimationPlayer.pendingIndex = 0;
			AnimationPlayer.pendingCount = 0;
		}
	}

	// mode 253: plain image resource, 254: RGB pixels, 255: RGBA pixels, otherwise a palette index
	private static Object[] decodeImage(final int resourceId, final int mode, final int transform, final int scale) {
		// Mode 253 loads the whole image through GameScreen, with no scaling or transform applied.
		if (mode == 253) {
			final Object[] image = new Object[5];
			image[4] = new int[4];
			setImage(image, GameScreen.loadImage(resourceId));
			return image;
		}
		// Raw formats start with a big-endian 16-bit width, and the height comes from the data
		// size. For mode 254 with width 10 and 302 bytes: (302 - 2) / 10 = 30 bytes per row, and
		// 30 / 3 = 10 rows.
		final byte[] data = GameScreen.loadResource(resourceId);
		final int width = data[0] << 8 | data[1] & 0xFF;
		int[] palette = null;
		final int format;
		final int headerLength;
		final int height;
		// Palette data has a 10-byte header and one index byte per pixel, looked up in
		// palettes[mode].
		if (mode != 254 && mode != 255) {
			headerLength = 10;
			height = (data.length - 10) / width;
			palette = AnimationPlayer.palettes[mode];
			format = -1;
		} else {
			format = mode;
			headerLength = 2;
			final int rowBytes = (data.length - 2) / width;
			if (mode == 254) {
				height = rowBytes / 3;
			} else {
				height = rowBytes >> 2;
			}
		}
		int bytesPerPixel = 4;
		if (format == -1) {
			bytesPerPixel = 1;
		} else if (format == 254) {
			bytesPerPixel = 3;
		}
		// Nearest-neighbour scaling maps each output row and column back to index times 1024
		// divided by scale, so at scale 2048 output column 5 reads source column 2.
		final int scaledWidth = scaleDimension(width, scale);
		final int scaledHeight = scaleDimension(height, scale);
		final int[] pixels = new int[scaledWidth * scaledHeight];
		int out = 0;
		for (int row = 0; row < scaledHeight; row++) {
			int srcRow = row;
			if (scale != 1024) {
				srcRow = (srcRow << 10) / scale;
			}
			final int rowStart = srcRow * (width * bytesPerPixel) + headerLength;
			// Unscaled palette images take a straight row copy.
			if (format == -1 && scale == 1024) {
				int src = rowStart;
				int col = scaledWidth;
				while (--col >= 0) {
					pixels[out++] = palette[data[src++] & 0xFF];
				}
			} else {
				for (int col = 0; col < scaledWidth; col++) {
					int srcCol = col;
					if (scale != 1024) {
						srcCol = (srcCol << 10) / scale;
					}
					int src = rowStart + srcCol * bytesPerPixel;
					if (format == -1) {
						pixels[out++] = palette[data[src] & 0xFF];
					} else {
						final int red = (data[src] & 0xFF) << 16;
						src++;
						final int green = (data[src] & 0xFF) << 8;
						src++;
						final int blue = data[src] & 0xFF;
						// RGBA pixels are stored red, green, blue, alpha; RGB pixels become fully
						// opaque.
						if (format == 255) {
							src++;
							final int alpha = (data[src] & 0xFF) << 24;
							pixels[out++] = alpha | red | green | blue;
						} else {
							pixels[out++] = 0xFF000000 | red | green | blue;
						}
					}
				}
			}
		}
		int rows = scaledHeight;
		final int cols = scaledWidth;
		// Transform bit 0 mirrors and bit 1 flips; both together make a half turn.
		if (transform != 0) {
			if ((transform & 0x3) == 0x3) {
				// rotate by 180 degrees: reverse the whole pixel array
				int front = 0;
				final int total = cols * rows;
				final int half = total >> 1;
				int back = total - 1;
				while (back >= half) {
					final int tmp = pixels[back];
					pixels[back--] = pixels[front];
					pixels[front++] = tmp;
				}
			} else if ((transform & 0x1) != 0x0) {
				// mirror each row horizontally
				final int halfWidth = cols >> 1;
				int pos = 0;
				while (--rows >= 0) {
					int right = pos + cols - 1;
					final int end = pos + halfWidth;
					while (pos < end) {
						final int tmp = pixels[pos];
						pixels[pos++] = pixels[right];
						pixels[right--] = tmp;
					}
					// pos stopped at the middle of the row; this moves it to the next row start,
					// and the middle pixel of an odd width stays in place.
					pos += cols - halfWidth;
				}
			} else {
				// flip each column vertically
				final int lastRow = (rows - 1) * cols;
				// Only the top half of the rows is swapped with the bottom; the middle row of an
				// odd height stays.
				final int halfRows = (rows >> 1) * cols;
				int col = cols;
				while (--col >= 0) {
					int topPos = col;
					int bottomPos = lastRow + col;
					final int end = topPos + halfRows;
					while (topPos < end) {
						final int tmp = pixels[topPos];
						pixels[topPos] = pixels[bottomPos];
						pixels[bottomPos] = tmp;
						topPos += cols;
						bottomPos -= cols;
					}
				}
			}
		}
		final int imageWidth = scaleDimension(width, scale);
		final int imageHeight = scaleDimension(height, scale);
		final Object[] result = new Object[5];
		// Alpha is processed for palette and RGBA data, so palette entry 0 stays transparent.
		// createRGBImage gives an immutable image, so the record gets no Graphics.
		setImage(result, Image.createRGBImage(pixels, imageWidth, imageHeight, format != 254));
		return result;
	}

	/**
	 * Applies a fixed-point scale (1024 is 1x) to a size and never returns less than 1; 10 at 3072
	 * gives 30, and 0 gives 1.
	 */
	private static int scaleDimension(int size, final int scale) {
		if ((size = (size * scale >> 10)) > 0) {
			return size;
		}
		return 1;
	}

	/**
	 * Adds delta to the reference count of each cache slot used by a type-1 layer of the sequence,
	 * clamping at zero. Linked frames are skipped, so shared records count once; a piece used by
	 * two layers counts twice.
	 */
	private static void adjustRefCounts(final Object[] sequence, final int delta) {
		if (sequence == null) {
			return;
		}
		int length = ((Object[][])sequence[5]).length;
		while (--length >= 0) {
			if (!isLinkedFrame(sequence, length)) {
				int layerCount = ((int[][])getFrame(sequence, length)[0]).length;
				int layerIndex = 0;
				while (--layerCount >= 0) {
					switch (layerIndex = ((int[][])getFrame(sequence, length)[0])[layerCount][0]) {
						case 1 :
							int pieceIndex;
							layerIndex = AnimationPlayer.refCounts[pieceIndex = ((int[][])getFrame(sequence, length)[0])[layerCount][3]] + delta;
							if (layerIndex < 0) {
								layerIndex = 0;
							}
							AnimationPlayer.refCounts[pieceIndex] = (short)layerIndex;
							break;
					}
				}
			}
		}
	}

	/**
	 * Decoded piece records indexed by cache slot and shared by all players; a null entry is a
	 * slot not yet decoded or already freed.
	 */
	private static Vector cachedPieces = new Vector(54, 54);
	/**
	 * Parallel to cachedPieces, per slot: reference count, image id key (-1 marks a free slot),
	 * mode and scale offset. All four grow together in loadSequence.
	 */
	private static short refCounts[] = new short[54];
	private static int cacheKeys[] = new int[54];
	private static byte cacheModes[] = new byte[54];
	private static short cacheOffsets[] = new short[54];

	/**
	 * Scans used slots from the highest down. Key -1 finds any free slot regardless of mode and
	 * offset; other keys also need an equal mode and offset. Returns -1 when nothing matches.
	 */
	private static int findCacheSlot(final int key, final int mode, final int offset) {
		int slot = AnimationPlayer.cachedPieces.size();
		while (--slot >= 0) {
			if (AnimationPlayer.cacheKeys[slot] == key) {
				int matches = 0;
				if (key == -1) {
					matches = 1;
				} else if (mode == (AnimationPlayer.cacheModes[slot] & 0xFF) && offset == AnimationPlayer.cacheOffsets[slot]) {
					matches = 1;
				}
				if (matches != 0) {
					return slot;
				}
			}
		}
		return -1;
	}

	/**
	 * The slot's record, or null if it is not decoded yet or has been freed.
	 */
	private static Object[] getCachedPiece(final int index) {
		return (Object[])AnimationPlayer.cachedPieces.elementAt(index);
	}

	/**
	 * ARGB colours per palette, filled by loadPalettes and indexed by decodeImage's mode.
	 */
	private static int[][] palettes;

	/**
	 * Stores image in the record with a cleared viewport; a Graphics is kept only for mutable
	 * images, which can be drawn into.
	 */
	private static void setImage(final Object[] source, final Image image) {
		source[4] = new int[4];
		source[2] = image;
		if (((Image)source[2]).isMutable()) {
			source[0] = ((Image)source[2]).getGraphics();
		}
	}

	/**
	 * Sets the record's viewport. A zero width or height clips to the whole image; otherwise the
	 * clip is width by height from the top left.
	 */
	private static void setViewport(final Object[] source, final int width, final int height) {
		((int[])source[4])[0] = 0;
		((int[])source[4])[1] = 0;
		((int[])source[4])[2] = width;
		((int[])source[4])[3] = height;
		if (((Image)source[2]).isMutable()) {
			if (hasClip(source)) {
				((Graphics)source[0]).setClip(0, 0, width, height);
			} else {
				((Graphics)source[0]).setClip(0, 0, ((Image)source[2]).getWidth(), ((Image)source[2]).getHeight());
			}
		}
	}

	/**
	 * A viewport is active only when both its width and height are nonzero.
	 */
	public static final boolean hasClip(final Object[] source) {
		return ((int[])source[4])[2] != 0 && ((int[])source[4])[3] != 0;
	}

	/**
	 * Viewport height if set, else the image height.
	 */
	public static final int getClipHeight(final Object[] source) {
		if (((int[])source[4])[3] != 0) {
			return ((int[])source[4])[3];
		}
		return ((Image)source[2]).getHeight();
	}

	/**
	 * Copies ARGB pixels from the record's image with Image.getRGB.
	 */
	public static final void readPixels(final Object[] source, final int[] rgbData, final int offset, final int scanlength, final int x, final int y, final int width, final int height) {
		((Image)source[2]).getRGB(rgbData, offset, scanlength, x, y, width, height);
	}

	public static final int getClipWidth(final Object[] source) {
		if (((int[])source[4])[2] != 0) {
			return ((int[])source[4])[2];
		}
		return ((Image)source[2]).getWidth();
	}

	/**
	 * Fills a font record with the font, the fill and outline colours, and whether an outline is
	 * drawn, which holds when outlineColor is not -1.
	 */
	public static void setFont(final Object[] fontSet, final Font font, final int color, final int outlineColor) throws IOException {
		fontSet[1] = new int[2];
		fontSet[2] = new boolean[1];
		fontSet[0] = font;
		((int[])fontSet[1])[0] = color;
		((int[])fontSet[1])[1] = outlineColor;
		((boolean[])fontSet[2])[0] = (outlineColor != -1);
	}

	/**
	 * An outline adds one pixel on each side, so two to the width.
	 */
	public static final int stringWidth(final Object[] fontSet, final String text) {
		return ((Font)fontSet[0]).stringWidth(text) + (((boolean[])fontSet[2])[0] ? 2 : 0);
	}

	/**
	 * An outline adds two pixels to the height as well.
	 */
	public static final int getTextHeight(final Object[] fontSet) {
		return ((Font)fontSet[0]).getHeight() + (((boolean[])fontSet[2])[0] ? 2 : 0);
	}

	/**
	 * Draws text in the fill colour; when outlined, it first draws the text in the outline colour
	 * at the four neighbouring pixels. The graphics colour is restored afterwards, but its font
	 * stays set to this font.
	 */
	public static final void drawText(final Object[] fontSet, final Graphics graphics, final String text, int x, int y, final int anchor) {
		graphics.setFont((Font)fontSet[0]);
		final int color = graphics.getColor();
		if (((boolean[])fontSet[2])[0]) {
			// Outlined text moves one pixel away from the anchored edge (Graphics LEFT 4, RIGHT 8,
			// TOP 16, BOTTOM 32), keeping the outline inside the box given by stringWidth and
			// getTextHeight.
			if ((anchor & 0x4) != 0x0) {
				++x;
			} else if ((anchor & 0x8) != 0x0) {
				--x;
			}
			if ((anchor & 0x10) != 0x0) {
				++y;
			} else if ((anchor & 0x20) != 0x0) {
				--y;
			}
			graphics.setColor(((int[])fontSet[1])[1]);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}
		graphics.setColor(((int[])fontSet[1])[0]);
		graphics.drawString(text, x, y, anchor);
		graphics.setColor(color);
	}

	static {
		// Frames loaded with no images or layers, and root frames, share one empty array of each
		// kind.
		emptyFrames = new Object[0][];
		emptyLayers = new int[0][];
	}
}
