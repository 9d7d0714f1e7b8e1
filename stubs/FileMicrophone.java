// A stand-in for a microphone, which no machine here has: when the system property mic.file names a sound
// file, the provider offers this one mixer, whose one TargetDataLine gives that file's sound, then silence,
// as fast as a microphone would. Without mic.file it offers nothing, so a real microphone is used.
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class FileMicrophone implements Mixer, TargetDataLine {
	static final Mixer.Info INFO = new Mixer.Info("FileMicrophone", "stubs", "the sound file named by mic.file", "1") {
	};
	static final Line.Info LINE = new Line.Info(TargetDataLine.class);

	public static class Provider extends MixerProvider {
		public Mixer.Info[] getMixerInfo() {
			return System.getProperty("mic.file") == null ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
		}

		public Mixer getMixer(Mixer.Info info) {
			if (info != INFO)
				throw new IllegalArgumentException("not this provider's mixer: " + info);
			return new FileMicrophone();
		}
	}

	private AudioInputStream stream;
	private AudioFormat format;
	private int bufferSize = AudioSystem.NOT_SPECIFIED;
	private boolean running;
	private long framePosition;

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		try {
			AudioInputStream file = AudioSystem.getAudioInputStream(new File(System.getProperty("mic.file")));
			stream = AudioSystem.getAudioInputStream(format, file);
		} catch (Exception e) {
			throw new LineUnavailableException("mic.file: " + e);
		}
		this.format = format;
		// half a second, where the caller leaves the size to the line
		this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	public int read(byte[] b, int off, int len) {
		int frameSize = format.getFrameSize();
		len -= len % frameSize;
		int n = 0;
		try {
			for (int r; n < len && (r = stream.read(b, off + n, len - n)) > 0;)
				n += r;
		} catch (IOException e) {
			System.err.println("mic.file: " + e);
		}
		Arrays.fill(b, off + n, off + len, (byte) 0);
		framePosition += len / frameSize;
		try {
			Thread.sleep((long) (len / frameSize * 1000 / format.getFrameRate()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return len;
	}

	public void close() {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
		}
		stream = null;
		running = false;
	}

	public boolean isOpen() {
		return stream != null;
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isActive() {
		return running;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int available() {
		// Always reports no bytes ready, where a TargetDataLine reports how many bytes read could
		// return without blocking.
		return 0;
	}

	public int getFramePosition() {
		return (int) framePosition;
	}

	public long getLongFramePosition() {
		return framePosition;
	}

	public long getMicrosecondPosition() {
		return (long) (framePosition * 1000000 / format.getFrameRate());
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public void drain() {
	}

	public void flush() {
	}

	/**
	 * Opening without a format does nothing here and leaves isOpen false, where a DataLine opens
	 * in its default format.
	 */
	public void open() {
	}

	public Line.Info getLineInfo() {
		return LINE;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("no controls");
	}

	/**
	 * Listeners are dropped, so no OPEN, START, STOP or CLOSE events are sent, as a real line
	 * would send them.
	 */
	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}

	// the mixer's part

	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[] { LINE };
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		return info.getLineClass() == TargetDataLine.class;
	}

	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (!isLineSupported(info))
			throw new IllegalArgumentException("not supported: " + info);
		return this;
	}

	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? 1 : 0;
	}

	public Line[] getSourceLines() {
		return new Line[0];
	}

	public Line[] getTargetLines() {
		return isOpen() ? new Line[] { this } : new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("no synchronization");
	}

	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("no synchronization");
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}
}
