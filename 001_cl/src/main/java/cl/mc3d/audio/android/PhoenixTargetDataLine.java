/*
 * Adapts a native capture stream, reached through PhoenixNativeAudio capture calls on a long
 * handle, to the Java Sound TargetDataLine contract. open checks the format and obtains the
 * handle, start begins capture, and read pulls bytes only while the line is running. Shared state
 * lives under stateLock, and each read counts itself in readsInProgress so that close can hand the
 * native stop and release to the last finishing read while open waits on the lock for it. Listener
 * events are delivered outside stateLock.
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
import javax.sound.sampled.TargetDataLine;

public final class PhoenixTargetDataLine implements TargetDataLine {

	private final DataLine.Info info;
	/**
	 * Guarded by its own monitor, so event delivery never holds stateLock.
	 */
	private final List<LineListener> listeners = new ArrayList<LineListener>();
	/**
	 * Guards handle, bytesRead, readsInProgress and the lifecycle flags, and is the monitor open
	 * waits on while a release is pending.
	 */
	private final Object stateLock = new Object();

	private AudioFormat format;
	private int bufferSize = 4096;

	private volatile boolean open = false;
	private volatile boolean running = false;
	private volatile boolean active = false;

	private volatile boolean closing = false;
	/**
	 * While set, read returns 0 and a finishing read may issue the deferred native stop; start
	 * clears it.
	 */
	private volatile boolean stopRequested = false;

	/**
	 * Set by close when reads are still inside native code; the last one releases the handle and
	 * open blocks until it clears.
	 */
	private volatile boolean releasePending = false;
	/**
	 * Keeps CLOSE to one delivery per opened stream, since close and the last read can both finish
	 * a shutdown.
	 */
	private volatile boolean closeEventFired = false;

	private long handle = 0L;
	/**
	 * Bytes captured since open; positions are derived from it.
	 */
	private long bytesRead = 0L;

	private int readsInProgress = 0;

	public PhoenixTargetDataLine(DataLine.Info info) {
		this.info = info;
	}

	@Override
	public void open() throws LineUnavailableException {
		// The first format listed in the line's info is preferred; otherwise 8 kHz, 16-bit, mono,
		// signed, little-endian is used.
		AudioFormat[] formats = info.getFormats();

		if (formats != null && formats.length > 0) {
			open(formats[0], bufferSize);
			return;
		}

		open(
			new AudioFormat(
				8000.0f,
				16,
				1,
				true,
				false
			),
			bufferSize
		);
	}

	@Override
	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, bufferSize);
	}

	@Override
	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		synchronized (stateLock) {
			while (releasePending) {
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new LineUnavailableException("Interrupted while the previous stream is released");
				}
			}

			// An already open line is left as it is, and this call's format and buffer size are
			// discarded.
			if (open) {
				return;
			}
		}

		if (format == null) {
			throw new LineUnavailableException("AudioFormat is null");
		}

		if (!PhoenixNativeAudio.load()) {
			throw new LineUnavailableException("Could not load libphoenix_audio.so");
		}

		int channels = format.getChannels();
		int bits = format.getSampleSizeInBits();
		// The rate is truncated before checking, so 0.5 Hz becomes 0 and is rejected.
		int rate = (int) format.getSampleRate();
		boolean signed = AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding());
		boolean bigEndian = format.isBigEndian();

		if (!signed) {
			throw new LineUnavailableException("Only PCM_SIGNED is supported");
		}

		if (channels != 1 && channels != 2) {
			throw new LineUnavailableException("Only mono/stereo capture is supported. channels=" + channels);
		}

		if (bits != 16) {
			throw new LineUnavailableException("Only 16-bit capture is supported. bits=" + bits);
		}

		if (rate <= 0) {
			throw new LineUnavailableException("Invalid sample rate: " + rate);
		}

		long newHandle = PhoenixNativeAudio.nativeCaptureOpen(
			rate,
			channels,
			bits,
			signed,
			bigEndian
		);

		if (newHandle == 0L) {
			throw new LineUnavailableException("nativeCaptureOpen failed");
		}

		// Every lifecycle field is reset together so flags from an earlier close cannot carry into
		// the new stream.
		synchronized (stateLock) {
			this.format = format;
			// A buffer size of zero or less falls back to 4096.
			this.bufferSize = bufferSize > 0 ? bufferSize : 4096;
			this.handle = newHandle;
			this.bytesRead = 0L;
			this.open = true;
			this.running = false;
			this.active = false;
			this.closing = false;
			this.stopRequested = false;
			this.releasePending = false;
			this.closeEventFired = false;
			this.readsInProgress = 0;
		}

		fireEvent(LineEvent.Type.OPEN);
	}

	@Override
	public void start() {
		long currentHandle;
		boolean fireStart = false;

		synchronized (stateLock) {
			if (!open || closing || handle == 0L) {
				return;
			}

			if (running) {
				return;
			}

			currentHandle = handle;
		}

		try {
			PhoenixNativeAudio.nativeCaptureStart(currentHandle);

			synchronized (stateLock) {
				if (open && !closing && handle == currentHandle) {
					running = true;
					active = true;
					stopRequested = false;
					fireStart = true;
				}
			}
		} catch (Throwable ignored) {
			synchronized (stateLock) {
				running = false;
				active = false;
			}
		}

		if (fireStart) {
			fireEvent(LineEvent.Type.START);
		}
	}

	@Override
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
			// After one stop, a second finds every flag already settled and fires no STOP event.
			hadState = running || active || !stopRequested;

			stopRequested = true;
			running = false;
			active = false;

			// With reads in flight the native stop is left to finishReadAndReleaseIfNeeded.
			canStopNativeNow = readsInProgress == 0;
		}

		if (hadState && canStopNativeNow) {
			try {
				PhoenixNativeAudio.nativeCaptureStop(currentHandle);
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

	@Override
	public int read(byte[] buffer, int offset, int len) {
		if (buffer == null || len <= 0) {
			return 0;
		}

		if (offset < 0 || offset + len > buffer.length) {
			throw new ArrayIndexOutOfBoundsException(
				"Invalid read range. offset=" + offset + ", length=" + len + ", buffer.length=" + buffer.length
			);
		}

		long currentHandle;
		int read = 0;

		synchronized (stateLock) {
			// Capture is never started implicitly: read returns 0 until start has succeeded.
			if (!open || closing || stopRequested || !running || handle == 0L) {
				return 0;
			}

			currentHandle = handle;
			// The handle is copied for the native read outside the lock, and the counter makes
			// close and stop defer the native work to this read.
			readsInProgress++;
		}

		try {
			read = PhoenixNativeAudio.nativeCaptureRead(currentHandle, buffer, offset, len);

			if (read > 0) {
				synchronized (stateLock) {
					// Bytes count only when the handle is unchanged, so a read that outlived a
					// close and reopen leaves the new stream's position alone.
					if (handle == currentHandle) {
						bytesRead += read;
					}
				}
			}

			return read;
		} catch (Throwable ignored) {
			// A native failure reports 0 bytes; the counter is still decremented in finally.
			return 0;
		} finally {
			finishReadAndReleaseIfNeeded(currentHandle);
		}
	}

	/**
	 * Removes this read from the count and, if it was the last, performs the deferred release when
	 * releasePending is set or else the deferred native stop.
	 */
	private void finishReadAndReleaseIfNeeded(long currentHandle) {
		boolean releaseNow = false;
		boolean stopNow = false;
		boolean fireCloseEvent = false;

		synchronized (stateLock) {
			readsInProgress--;

			if (readsInProgress < 0) {
				readsInProgress = 0;
			}

			// The handle check limits the release to the stream this read used.
			if (readsInProgress == 0 && releasePending && handle == currentHandle) {
				handle = 0L;
				open = false;
				running = false;
				active = false;
				closing = false;
				stopRequested = false;
				releasePending = false;

				releaseNow = currentHandle != 0L;

				if (!closeEventFired) {
					closeEventFired = true;
					fireCloseEvent = true;
				}
			} else if (readsInProgress == 0 && stopRequested && !running && !releasePending
				&& handle == currentHandle && currentHandle != 0L) {
				stopNow = true;
			}

			// Wakes any open call waiting for releasePending to clear.
			stateLock.notifyAll();
		}

		if (stopNow) {
			try {
				PhoenixNativeAudio.nativeCaptureStop(currentHandle);
			} catch (Throwable ignored) {
			}
		}

		if (releaseNow) {
			try {
				PhoenixNativeAudio.nativeCaptureStop(currentHandle);
			} catch (Throwable ignored) {
			}

			try {
				PhoenixNativeAudio.nativeCaptureRelease(currentHandle);
			} catch (Throwable ignored) {
			}
		}

		if (fireCloseEvent) {
			fireEvent(LineEvent.Type.CLOSE);
		}
	}

	@Override
	public void drain() {
		// Captura en vivo: no hay buffer de salida que vaciar.
	}

	@Override
	public void flush() {
		// No se descarta nada del buffer nativo.
	}

	@Override
	public void close() {
		boolean doRelease = false;
		boolean fireClose = false;
		long currentHandle;

		synchronized (stateLock) {
			// A repeated close during a pending release passes this check but cannot fire CLOSE
			// twice.
			if (!open && handle == 0L) {
				return;
			}

			closing = true;
			stopRequested = true;
			running = false;
			active = false;

			currentHandle = handle;

			if (readsInProgress > 0) {
				// No liberamos mientras Phoenix esté leyendo.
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
				PhoenixNativeAudio.nativeCaptureStop(currentHandle);
			} catch (Throwable ignored) {
			}

			try {
				PhoenixNativeAudio.nativeCaptureRelease(currentHandle);
			} catch (Throwable ignored) {
			}

			// Clears the transient flags once the release is done, so the line reads as plainly
			// closed.
			synchronized (stateLock) {
				closing = false;
				stopRequested = false;
				active = false;
				running = false;
			}
		}

		if (fireClose) {
			fireEvent(LineEvent.Type.CLOSE);
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public int available() {
		// Reports the configured buffer size, not a count of captured bytes waiting.
		return bufferSize;
	}

	@Override
	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	@Override
	public long getLongFramePosition() {
		if (format == null || format.getFrameSize() <= 0) {
			return 0L;
		}

		// Example: 6400 bytes read with 2-byte mono frames gives 3200 frames.
		return bytesRead / format.getFrameSize();
	}

	@Override
	public long getMicrosecondPosition() {
		if (format == null || format.getFrameRate() <= 0.0f || format.getFrameSize() <= 0) {
			return 0L;
		}

		// Example: 16000 frames at 8000 frames per second is 2.0 seconds, or 2000000 microseconds.
		double seconds = getLongFramePosition() / (double) format.getFrameRate();
		return (long) (seconds * 1_000_000.0);
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public Line.Info getLineInfo() {
		return info;
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	@Override
	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("Control not supported: " + control);
	}

	@Override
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

	@Override
	public void removeLineListener(LineListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied before delivery so they can change the list from update, and one
	 * throwing listener does not stop the rest.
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
