package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimationState extends Screen {
	private int frameIndex;
	private int frameTime;
	private Image[] frames;
	private int[] backColors;
	private int[] frameDurations;
	private String nextState;
	private boolean skippable;
	private Object frameLock;

	/*stores the frames, background colors, frame durations and next state; frames and colors must be present*/
	public FrameAnimationState(String name, Game game, Image[] animFrames,
			int[] bgColors, int[] frameDurs, String nextScreen, boolean canSkip) {
		super(name, game);
		frameLock = new Object();
		frames = animFrames;
		backColors = bgColors;
		frameDurations = frameDurs;
		nextState = nextScreen;
		skippable = canSkip;
		// frameDurations is not checked, but onTick indexes it per frame, so it needs at least as
		// many entries as frames.
		if (animFrames == null || bgColors == null || animFrames.length == 0) {
			throw new RuntimeException("Neither images nor backColors can be null!");
		}
	}

	public void onDeactivate() {
		// Drops the frame images so the memory can be reclaimed.
		frames = null;
		System.gc();
	}

	public void onKey(int keyCode) {
		// Only skippable animations can be skipped by a key; setting frameTime to the full duration
		// makes the next tick advance.
		if (!skippable) return;
		synchronized (frameLock) {
			if (frameIndex < frames.length) frameTime = frameDurations[frameIndex];
		}
	}


	//adds elapsed time, moving to the next frame once its duration has passed; after the last frame switches to the next state
	public void onTick(int elapsed) {
		synchronized (frameLock) {
			frameTime += elapsed;
			// At most one frame advances per tick, and time left over beyond the duration is
			// dropped.
			if (frameTime >= frameDurations[frameIndex]) {
				frameIndex++;
				frameTime = 0;
			}
			if (frameIndex >= frames.length) finish();
		}
	}

	public void onPaint(Graphics g) {
		if (frameIndex < frames.length) {
			if (frames[frameIndex] == null) {
				throw new RuntimeException("There's no image at index " +
					frameIndex + ".");
			}
			g.setColor(backColors[frameIndex]);
			g.fillRect(0, 0, 176, 208);
			Image image = frames[frameIndex];
			// Centred on (88, 104), the middle of the 176×208 screen.
			g.drawImage(image, 88 - image.getWidth() / 2,
				104 - image.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
		} else {
			// After the last frame, the screen is filled with the last background colour.
			g.setColor(backColors[frames.length - 1]);
			g.fillRect(0, 0, 176, 208);
		}
	}

	private void finish() {
		manager.setState(nextState);
	}
}
