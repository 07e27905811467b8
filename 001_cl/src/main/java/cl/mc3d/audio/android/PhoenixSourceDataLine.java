/*
 * Adapts a native playback stream, reached through PhoenixNativeAudio calls on a long handle, to
 * the Java Sound SourceDataLine contract. open validates the format and obtains the handle. The
 * first write or start starts the native stream, and stop, flush and close stop or release it.
 * Shared state lives under stateLock, and each write counts itself in writesInProgress so that
 * close can hand the native release to the last finishing write while open waits on the lock until
 * that release is done. Listener events are delivered outside stateLock.
 */
package cl.mc3d.audio.android;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class PhoenixSourceDataLine implements SourceDataLine {

	private final Line.Info lineInfo;
	/**
	 * Guarded by its own monitor, separate from stateLock, so delivering events never needs the
	 * state lock.
	 */
	private final List<LineListener> listeners = new ArrayList<LineListener>();
	/**
	 * Guards handle, writtenBytes, writesInProgress and the lifecycle flags, and is the monitor
	 * that open waits on and finishWriteAndReleaseIfNeeded notifies.
	 */
	private final Object stateLock = new Object();

	private AudioFormat format;
	/**
	 * Used when open is given a size of zero or less; available also reports this value.
	 */
	private int bufferSize = 8192;

	private volatile boolean open = false;
	private volatile boolean started = false;
	private volatile boolean active = false;

	private volatile boolean closing = false;
	/**
	 * While set, write returns 0 and finishWriteAndReleaseIfNeeded may issue a deferred native
	 * stop; start clears it.
	 */
	private volatile boolean stopRequested = false;

	/**
	 * Set by close when writes are still inside native code; the last of them stops and releases
	 * the handle, and open blocks until it clears.
	 */
	private volatile boolean releasePending = false;
	/**
	 * Keeps CLOSE to one delivery per opened stream, because close and the last finishing write
	 * can both complete a shutdown.
	 */
	private volatile boolean closeEventFired = false;

	/**
	 * Zero means no native stream, which is also the failure value checked after nativeStreamOpen.
	 */
	private long handle = 0L;
	/**
	 * Bytes accepted by the native stream since open; the frame and microsecond positions are
	 * derived from it.
	 */
	private long writtenBytes = 0L;

	private int writesInProgress = 0;

	public PhoenixSourceDataLine(Line.Info lineInfo) {
		this.lineInfo = lineInfo;
	}

	public void open() throws LineUnavailableException {
		// 44.1 kHz, 16-bit, stereo, little-endian: the frame size of 4 is 2 channels × 2 bytes.
		AudioFormat fallback = new AudioFormat(
			AudioFormat.Encoding.PCM_SIGNED,
			44100.0f,
			16,
			2,
			4,
			44100.0f,
			false
		);
		open(fallback, bufferSize);
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, bufferSize);
	}

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		synchronized (stateLock) {
			// A previous stream still waiting for its last write to finish is released first.
			while (releasePending) {
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new LineUnavailableException("Interrupted while waiting for previous stream release");
				}
			}

			// An already open line is left untouched, so the format and buffer size passed to this
			// call are discarded.
			if (open) {
				return;
			}
		}

		if (format == null) {
			throw new LineUnavailableException("AudioFormat is null");
		}

		validateFormat(format);

		if (!PhoenixNativeAudio.load()) {
			throw new LineUnavailableException("Could not load libphoenix_audio.so");
		}

		// validateFormat has already required PCM_SIGNED, so this is true whenever the native open
		// is reached.
		boolean pcmSigned = AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding());

		// The sample rate is truncated to int, so 22050.5 Hz is opened as 22050.
		long newHandle = PhoenixNativeAudio.nativeStreamOpen(
			(int) format.getSampleRate(),
			format.getChannels(),
			format.getSampleSizeInBits(),
			pcmSigned,
			format.isBigEndian()
		);

		if (newHandle == 0L) {
			throw new LineUnavailableException("Could not open Phoenix native audio stream");
		}

		// Every lifecycle field is reset together so flags left by a previous close or deferred
		// release cannot carry into the new stream.
		synchronized (stateLock) {
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : 8192;
			this.handle = newHandle;
			this.writtenBytes = 0L;
			this.open = true;
			this.started = false;
			this.active = false;
			this.closing = false;
			this.stopRequested = false;
			this.releasePending = false;
			this.closeEventFired = false;
			this.writesInProgress = 0;
		}

		fireEvent(LineEvent.Type.OPEN);
	}

	/**
	 * Accepts signed 16-bit mono or stereo at any positive rate; either byte order passes.
	 */
	private void validateFormat(AudioFormat format) throws LineUnavailableException {
		if (!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())) {
			throw new LineUnavailableException(
				"Only PCM_SIGNED is supported. Encoding: " + format.getEncoding()
			);
		}

		if (format.getSampleSizeInBits() != 16) {
			throw new LineUnavailableException(
				"Only 16-bit PCM is supported. Bits: " + format.getSampleSizeInBits()
			);
		}

		int channels = format.getChannels();
		if (channels != 1 && channels != 2) {
			throw new LineUnavailableException(
				"Only mono/stereo is supported. Channels: " + channels
			);
		}

		if (format.getSampleRate() <= 0.0f) {
			throw new LineUnavailableException(
				"Invalid sample rate: " + format.getSampleRate()
			);
		}
	}

	/**
	 * Returns the byte count the native stream accepted, or 0 when the line cannot take data or
	 * the input is empty.
	 */
	public int write(byte[] buffer, int offset, int len) {
		if (buffer == null) {
			return 0;
		}

		if (len <= 0) {
			return 0;
		}

		// Example: offset 10 and len 20 on a 25-byte buffer gives 30 > 25 and throws.
		if (offset < 0 || offset + len > buffer.length) {
			throw new ArrayIndexOutOfBoundsException(
				"offset=" + offset + ", length=" + len + ", data.length=" + buffer.length
			);
		}

		long currentHandle;
		boolean shouldFireStart = false;

		synchronized (stateLock) {
			if (!open || closing || stopRequested || handle == 0L) {
				return 0;
			}

			// The first write starts the native stream, so playback works without an explicit
			// start; if the native start throws, this write returns 0 and the line stays stopped.
			if (!started) {
				try {
					PhoenixNativeAudio.nativeStreamStart(handle);
					started = true;
					active = true;
					shouldFireStart = true;
				} catch (Throwable ignored) {
					started = false;
					active = false;
					return 0;
				}
			}
		}

		// START is fired before this write is counted, so a listener that closes or reopens the
		// line does not wait for this write.
		if (shouldFireStart) {
			fireEvent(LineEvent.Type.START);
		}

		synchronized (stateLock) {
			// The state is checked again before taking the handle, since a START listener may
			// have stopped or closed the line.
			if (!open || closing || stopRequested || handle == 0L) {
				return 0;
			}

			// The handle is copied so the native write runs outside the lock, and the counter
			// tells close and stop to leave the native stop and release to this write.
			currentHandle = handle;
			writesInProgress++;
		}

		try {
			int written = PhoenixNativeAudio.nativeStreamWrite(currentHandle, buffer, offset, len);

			if (written > 0) {
				synchronized (stateLock) {
					// Bytes count only when the handle is still the one written to, so a write
					// that outlived a close and reopen does not advance the new stream's position.
					if (handle == currentHandle) {
						writtenBytes += written;
						active = true;
					}
				}
			}

			return written;
		} catch (Throwable ignored) {
			synchronized (stateLock) {
				active = false;
			}
			return 0;
		} finally {
			finishWriteAndReleaseIfNeeded(currentHandle);
		}
	}

	/**
	 * Drops this write from the count and, when it was the last one, completes whatever close,
	 * stop or flush had to defer: a full release if releasePending is set, otherwise a native stop
	 * if one was requested.
	 */
	private void finishWriteAndReleaseIfNeeded(long currentHandle) {
		boolean releaseNow = false;
		boolean stopNow = false;
		boolean fireCloseEvent = false;

		synchronized (stateLock) {
			writesInProgress--;

			// Keeps the counter from going negative.
			if (writesInProgress < 0) {
				writesInProgress = 0;
			}

			// The handle check limits the release to the stream this write used, not one opened
			// after it.
			if (writesInProgress == 0 && releasePending && handle == currentHandle) {
				handle = 0L;
				open = false;
				started = false;
				active = false;
				closing = false;
				stopRequested = false;
				releasePending = false;

				releaseNow = currentHandle != 0L;

				if (!closeEventFired) {
					closeEventFired = true;
					fireCloseEvent = true;
				}
			} else if (writesInProgress == 0 && stopRequested && !started && !releasePending
				&& handle == currentHandle && currentHandle != 0L) {
				stopNow = true;
			}

			// Wakes any open call blocked on releasePending, whether or not this write released
			// anything.
			stateLock.notifyAll();
		}

		if (stopNow) {
			try {
				PhoenixNativeAudio.nativeStreamStop(currentHandle);
			} catch (Throwable ignored) {
			}
		}

		// Stop then release run outside the lock, and failures are ignored so the CLOSE event
		// still fires.
		if (releaseNow) {
			try {
				PhoenixNativeAudio.nativeStreamStop(currentHandle);
			} catch (Throwable ignored) {
			}

			try {
				PhoenixNativeAudio.nativeStreamRelease(currentHandle);
			} catch (Throwable ignored) {
			}
		}

		if (fireCloseEvent) {
			fireEvent(LineEvent.Type.CLOSE);
		}
	}

	/**
	 * The native start runs outside the lock; the state is committed only if no close or reopen
	 * happened meanwhile, and clearing stopRequested lets writes through again.
	 */
	public void start() {
		long currentHandle;
		boolean fireStart = false;

		synchronized (stateLock) {
			if (!open || closing || handle == 0L) {
				return;
			}

			if (started) {
				return;
			}

			currentHandle = handle;
		}

		try {
			PhoenixNativeAudio.nativeStreamStart(currentHandle);

			synchronized (stateLock) {
				if (open && !closing && handle == currentHandle) {
					started = true;
					active = true;
					stopRequested = false;
					fireStart = true;
				}
			}
		} catch (Throwable ignored) {
			synchronized (stateLock) {
				started = false;
				active = false;
			}
		}

		if (fireStart) {
			fireEvent(LineEvent.Type.START);
		}
	}

	public void stop() {
		long currentHandle;
		boolean hadState;
		boolean canStopNativeNow;
		boolean fireStop = false;

		synchronized (stateLock) {
			if (!open || handle == 0L) {
				return;
			}

			currentHandle = handle;
			// A second stop with nothing in between finds started and active false and
			// stopRequested true, so it neither calls native stop nor fires STOP again.
			hadState = started || active || !stopRequested;

			stopRequested = true;
			started = false;
			active = false;

			// With writes in flight the native stop is left to finishWriteAndReleaseIfNeeded.
			canStopNativeNow = writesInProgress == 0;
		}

		if (hadState && canStopNativeNow) {
			try {
				PhoenixNativeAudio.nativeStreamStop(currentHandle);
			} catch (Throwable ignored) {
			}
		}

		if (hadState) {
			fireStop = true;
		}

		if (fireStop) {
			fireEvent(LineEvent.Type.STOP);
		}
	}

	public void drain() {
		// No hay drenado real del stream nativo; solo una pausa breve.
		try {
			Thread.sleep(30L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Stops like stop but fires no STOP event and issues the native stop even when already
	 * stopped; writes return 0 until start is called.
	 */
	public void flush() {
		long currentHandle;
		boolean canStopNativeNow;

		synchronized (stateLock) {
			if (!open || closing || handle == 0L) {
				return;
			}

			currentHandle = handle;
			active = false;
			started = false;
			stopRequested = true;

			canStopNativeNow = writesInProgress == 0;
		}

		if (canStopNativeNow) {
			try {
				PhoenixNativeAudio.nativeStreamStop(currentHandle);
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Releases at once when no write is running, otherwise marks releasePending so the last write
	 * releases; CLOSE is fired from here in both cases.
	 */
	public void close() {
		boolean doRelease = false;
		boolean fireClose = false;
		long currentHandle;

		synchronized (stateLock) {
			// A close repeated while a release is pending passes this check, but closeEventFired
			// keeps it from firing CLOSE again.
			if (!open && handle == 0L) {
				return;
			}

			closing = true;
			stopRequested = true;
			started = false;
			active = false;

			currentHandle = handle;

			if (writesInProgress > 0) {
				// No liberamos mientras Phoenix esté escribiendo.
				releasePending = true;
				open = false;

				if (!closeEventFired) {
					closeEventFired = true;
					fireClose = true;
				}
			} else {
				handle = 0L;
				open = false;
				releasePending = false;

				doRelease = currentHandle != 0L;

				if (!closeEventFired) {
					closeEventFired = true;
					fireClose = true;
				}
			}
		}

		if (doRelease && currentHandle != 0L) {
			try {
				PhoenixNativeAudio.nativeStreamStop(currentHandle);
			} catch (Throwable ignored) {
			}

			try {
				PhoenixNativeAudio.nativeStreamRelease(currentHandle);
			} catch (Throwable ignored) {
			}

			// Clears the transient flags so the line reads as plainly closed after the release.
			synchronized (stateLock) {
				closing = false;
				stopRequested = false;
				active = false;
				started = false;
			}
		}

		if (fireClose) {
			fireEvent(LineEvent.Type.CLOSE);
		}
	}

	public boolean isRunning() {
		return started;
	}

	public boolean isActive() {
		return active;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int available() {
		return bufferSize;
	}

	/**
	 * Clamps instead of wrapping once the position exceeds Integer.MAX_VALUE.
	 */
	@Override
	public int getFramePosition() {
		long framePosition = getLongFramePosition();

		if (framePosition > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}

		return (int) framePosition;
	}

	/**
	 * Example: 8192 bytes written with 4-byte frames gives 2048 frames.
	 */
	public long getLongFramePosition() {
		if (format == null) {
			return 0L;
		}

		int frameSize = format.getFrameSize();

		if (frameSize <= 0) {
			return 0L;
		}

		return writtenBytes / frameSize;
	}

	public long getMicrosecondPosition() {
		if (format == null) {
			return 0L;
		}

		float frameRate = format.getFrameRate();
		int frameSize = format.getFrameSize();

		if (frameRate <= 0.0f || frameSize <= 0) {
			return 0L;
		}

		long frames = writtenBytes / frameSize;

		// Example: 88200 frames at 44100 frames per second gives 2000000 microseconds.
		return (long) ((frames * 1000000.0) / frameRate);
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	/**
	 * With no Line.Info given to the constructor, one is built from the current format, which is
	 * null before open.
	 */
	public Line.Info getLineInfo() {
		if (lineInfo != null) {
			return lineInfo;
		}

		return new DataLine.Info(SourceDataLine.class, format);
	}

	public void addLineListener(LineListener listener) {
		if (listener == null) {
			return;
		}

		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeLineListener(LineListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public boolean isOpen() {
		return open;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("Control not supported: " + control);
	}

	/**
	 * Listeners are copied first so they can add or remove listeners during delivery, and a
	 * throwing listener does not stop the others.
	 */
	private void fireEvent(LineEvent.Type type) {
		LineEvent event = new LineEvent(
			this,
			type,
			getLongFramePosition()
		);

		LineListener[] snapshot;

		synchronized (listeners) {
			snapshot = listeners.toArray(new LineListener[listeners.size()]);
		}

		for (int i = 0; i < snapshot.length; i++) {
			try {
				snapshot[i].update(event);
			} catch (Throwable ignored) {
			}
		}
	}
}
