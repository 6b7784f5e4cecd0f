package org.welrano.decklight.bouncelets.audio.line;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownServiceException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletPriority;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InFile;
import org.welrano.utils.Log;
import org.welrano.utils.LowThreadFactory;
import org.welrano.utils.Severity;

/**
 * Records audio.
 */
public class FileWriter extends Bouncelet
	implements PlayStateBouncelet, Runnable
{
    //
    // members
    //

    // Inputs
    public InAudio inAudio = new InAudio("in", "Input audio wave");
    public InFile inFile = new InFile("file", "Output file/URL");
    public InDouble inBuffer = new InDouble("buffer", "Buffering length [s]", 0.5, 0.01, 10.0);

    /** Writer thread */
    private Thread writer;

    /** Capacity of the buffer queue */
    private int queueSize;

    /** Cyclic buffer queue */
    private BlockingQueue<float[]> buffer;

    /** EOF indicator */
    private static final float[] EOF = new float[0];

    /** Cyclic pool */
    private float[][] cycleBuffers;

    /** Cycle through buffers */
    private int cycleIndex;

    /** Remember last log time */
    private long lastLogTime = 0;

    /** The state of transport */
    private PlayState playState = PlayState.STOP;

    /** Transport: desired state */
    private PlayState desiredState = PlayState.STOP;

    /** Transport: desired time */
    private long desiredTime = -1;

    /** Transport: if PlayMode has been modified */
    private boolean isPlayModeModified = false;

    /** Buffer size for file output */
    private static final int bufferSize = 65536;

    /** Buffer for writing to file */
    private ShortBuffer fileBuffer;

    /** List of buffers for writing to file */
    private List<ShortBuffer> fileBuffers;

    /** Trigger for new buffer */
    private int fileBufferSize;

    /** How much have we filled the buffer */
    private int fileBufferIndex;

    /** Counter for total file size */
    private long frameCount;

    /** Counter for #channels */
    private int nbChannels;

    //
    // constructors
    //

    public FileWriter()
    {
	super( "audio.line.file.file-writer", "Write audio to a file or URL", true );
	super.setSkillType( SkillType.SIMPLIFIED );

	inFile.setSkillType( SkillType.SIMPLIFIED );
	inBuffer.setSkillType( SkillType.ADVANCED );
    }

    //
    // private classes
    //

    /**
     * Reads the file buffers as a stream of big-endian bytes.
     */
    private class MemoryInputStream extends InputStream
    {
        //
        // members
        //

        /** Index to list of buffers */
	private int listIndex = -1;

        /** Index to current buffer */
	private int bufferIndex = 0;

	/** Currently active buffer */
	private ShortBuffer curBuffer = null;

        /** Limit of the buffer, where there is content. */
	private int curLimit = 0;


	/** Pending value */
        private boolean isPending = false;
        private int pending;

	//
	// InputStream overrides
	//

	@Override
	public int read() throws IOException
	{
	    // Check for pending
	    if (isPending)
	    {
		isPending = false;
		return pending;
	    }

	    // Return next buffer if needed
	    if (curBuffer == null)
	    {
		listIndex ++;
		if (listIndex >= fileBuffers.size())
		{
		    listIndex --;
		    return -1;
		}
		curBuffer = fileBuffers.get( listIndex );
		curLimit = curBuffer.limit();
		bufferIndex = 0;
	    }

	    // Get value and produce output
	    short value = curBuffer.get( bufferIndex ++ );
	    if (bufferIndex >= curLimit)
	    {
		curBuffer = null;
	    }
	    // The high byte comes from an unsigned shift of the sign-extended short. For negative
	    // samples, -2 gives 0xFFFFFF, not 0xFF. Only the low 8 bits of this result are valid.
	    int result = value >>> 8;
	    pending = (value & 0x00ff);
	    isPending = true;

	    return result;
	}

    }

    //
    // Bouncelet overrides
    //

    /**
     * Perform at each cycle.
     */
    @Override
    public void cycle()
    {
	setup();
	record();
	handleStateChange();
    }

    /**
     * Check if parameters have changed. If so, perform setup.
     */
    private void setup()
    {
	// Reopening happens only on a transition between stopped and running. Switching between
	// non-stop states keeps the current file.
	if (isPlayModeModified)
	{
            closeFile( true );
            isPlayModeModified = false;

            // Stopping saves the file and opens no new one, so buffer stays null and record()
            // skips queueing.
            if (!playState.equals( PlayState.STOP ))
            {
        	openFile();
            }
            
            // (Re)create the pool
            createCyclicPool();
        }
    }

    /**
     * Perform at module deletion
     */
    @Override
    public void dispose()
    {
	closeFile( false );
	super.dispose();
    }

    /**
     * Create the cyclic pool
     */
    private void createCyclicPool()
    {
	WaveData wave = inAudio.peek();
        double blockDuration = ((double)AudioConfig.blockSize()) / AudioConfig.getSampleRate();
        // The queue holds enough blocks to cover the buffering length, plus one. For example, 0.5
        // s with 512-frame blocks at 44100 Hz is 43 + 1 = 44.
        queueSize = (int) (inBuffer.read().doubleValue() / blockDuration ) + 1;
        // Two more arrays than the queue can hold. This keeps record() from overwriting an array
        // the writer thread may still be converting, while the queue is full and one more is being
        // filled.
        cycleBuffers = new float[queueSize + 2][wave.nbFrames * wave.nbChannels ];
	cycleIndex = 0;
    }

    /**
     * Parse URL and return the filename
     */
    private static String fileName( String url )
    {
        int pos = url.lastIndexOf( '/' );
        String result = url.substring( pos + 1 );
        try {
            // Percent escapes in the last path segment are decoded for log messages only.
            result = URLDecoder.decode( result, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return result;
        }
        return result;
    }

    /**
     * Close the file
     */
    private void closeFile( boolean saveIt )
    {
	if (writer != null)
	{
	    if (buffer != null)
	    {
		try {
		    // The EOF marker goes through the queue after all pending blocks. The writer therefore
		    // drains everything before it stops, and only then can saveFile read the buffers.
		    buffer.put( EOF );
		} catch (InterruptedException ex) {
		    throw new InternalError( "Interrupted while pushing EOF" );
		}
	    }
	    else
	    {
		writer.interrupt();
	    }

	    try {
		// Waits at most 5 s. If the writer is still busy after that, saveFile may read buffers
		// that are still being filled.
		writer.join( 5000 );
	    } catch (InterruptedException ex) {
		ex.printStackTrace();
	    }

	    writer = null;

	    if (saveIt)
	    {
		saveFile();
	    }
	    else
	    {
		releaseFile();
	    }
	}
	buffer = null;
    }

    /**
     * Open the file
     */
    private void openFile()
    {
	// Start the thread
	WaveData wave = inAudio.peek();
	URL url = inFile.read();
        if (url != null)
        {
            fileBufferSize = bufferSize;
            int waveSize = wave.nbFrames * 2 * wave.nbChannels;
            if (fileBufferSize % waveSize != 0)
            {
        	// Rounds the rollover threshold up to a whole multiple of one block's byte size. For
        	// example, 65536 with 3000-byte blocks gives 66000.
        	fileBufferSize = fileBufferSize + waveSize - (fileBufferSize % waveSize);
            }
            assert( fileBufferSize > 0 && (fileBufferSize % waveSize == 0) );
            fileBufferIndex = 0;
            fileBuffers = new ArrayList<ShortBuffer>();
            fileBuffer = null;
            frameCount = 0;

            createCyclicPool();

            Log.debug("Creating queue of {0} buffers", queueSize);
            buffer = new ArrayBlockingQueue<float[]>( queueSize );
	    writer = LowThreadFactory.getInstance().createThread( this, "FileWriter Thread", true );
	    synchronized (this) {
		notify();
	    }
	}
    }

    private void record()
    {
	// Queue incoming buffer
	WaveData wave = inAudio.read();
	// Blocks are interleaved into the pool on every cycle, even when not recording, so the pool is
	// created here when missing or when the block shape has changed.
	if (cycleBuffers == null || cycleBuffers[0].length != wave.nbFrames * wave.nbChannels)
	{
	    createCyclicPool();
	}
	float[] output = cycleBuffers[cycleIndex];
	cycleIndex = (cycleIndex + 1) % cycleBuffers.length;
        for (int chan=0; chan < wave.nbChannels; chan++)
        {
            float[] input = wave.data[chan];
            for (int i=0, j = chan; i < input.length; i++, j += wave.nbChannels)
            {
        	output[j] = input[i];
            }
        }

        // Handle recording
        if (playState == PlayState.PLAY && buffer != null)
	{
	    // File
	    frameCount += wave.nbFrames;
	    nbChannels = wave.nbChannels;

	    // To file
	    try {
		buffer.put( output );
	    } catch (InterruptedException ex) {
		throw new InternalError( "Interrupted while pushing audio buffer" );
	    }

	    // Logging
	    if (System.currentTimeMillis() > lastLogTime + 10000)
	    {
		double duration = ((double)frameCount) / AudioConfig.getSampleRate();
		int seconds = (int) duration;
		int minutes = seconds / 60;
		seconds %= 60;
		// Pads the seconds to two digits. For example, 65 s prints as 1:05.
		System.out.println( "FileWriter: processed time: " + minutes + ":" + seconds / 10 + seconds % 10 );
		// Adding 10 s here, on top of the 10 s in the check, makes the interval about 20 s.
		lastLogTime = System.currentTimeMillis() + 10000;
	    }
	}
    }

    /**
     * Write to file
     */
    private void saveFile()
    {
        // A recording with no frames writes nothing and frees the buffers.
        if (frameCount == 0)
        {
            releaseFile();
            super.log( GraphErrorType.Information, Severity.Warning, "Not saving empty file" );
            return;
        }

	URL url = inFile.read();
	if (url == null)
	{
	    super.log( GraphErrorType.IllegalArgument, Severity.Error, "No URL specified" );
	    return;
	}

	OutputStream output = null;
	try {
	    // Open the file
	    if (url.getProtocol().equals( "file" ))
	    {
		File file = new File( url.toURI() );
		super.log( GraphErrorType.Information, Severity.Info, "Saving audio to \"{0}\"", fileName( url.toString() ) );
		output = new FileOutputStream( file );
	    }
	    else
	    {
		super.log( GraphErrorType.Information, Severity.Info, "Uploading audio to \"{0}\"", fileName( url.toString() ) );
		// Non-file URLs are uploaded through a write-only connection. A protocol that refuses
		// output raises UnknownServiceException.
		URLConnection connection = url.openConnection();
		connection.setDoInput( false );
		connection.setDoOutput( true );
		connection.connect();
		output = connection.getOutputStream();
	    }
	    BufferedOutputStream boutput = new BufferedOutputStream( output, 65536 );

	    // Wrap in an AudioInputStream & write
	    InputStream input = new MemoryInputStream();
            AudioFormat format = new AudioFormat(
                    AudioConfig.getSampleRate(), 16, nbChannels,
                    true, true);
	    // The stream length is counted in frames, which is the frameCount summed over the queued
	    // blocks.
	    AudioInputStream ainput = new AudioInputStream( input, format, frameCount );
	    AudioFileFormat.Type fileType = getAudioFileType( url );
	    AudioSystem.write( ainput, fileType, boutput );

	    boutput.close();
        } catch (SocketTimeoutException ex) {
	    super.log( GraphErrorType.ServerError, Severity.Error, "Connection timed out while saving {0}...{1}",
		    url.getProtocol(), fileName( url.toString() ) );
	} catch (UnknownServiceException ex) {
	    super.log( GraphErrorType.ServerError, Severity.Error, "Save/Upload not allowed for {0}...{1}",
		    url.getProtocol(), fileName( url.toString() ) );
	} catch (IOException ex) {
	    super.log( GraphErrorType.ServerError, Severity.Error, "Failed to save \"{0}\": {1}",
		    fileName( url.toString() ), ex );
	} catch (URISyntaxException ex) {
	    super.log( GraphErrorType.ServerError, Severity.Catastroph, ex.toString() );
	} finally {
	    // The buffers are freed even when saving fails, so a failed recording cannot be retried.
	    releaseFile();
	    // The stream is closed too when saving fails; closing it again after success does nothing.
	    if (output != null)
	    {
		try {
		    output.close();
		} catch (IOException ex) {
		    ex.printStackTrace();
		}
	    }
	}
	
    }

    /**
     * Allow file buffers to be garbage collected.
     */
    private void releaseFile()
    {
	fileBuffers = null;
        fileBuffer = null;
    }

    /**
     * Determine file type
     */
    private AudioFileFormat.Type getAudioFileType( URL url )
    {
	String path = url.getPath();
	AudioFileFormat.Type[] fileTypes = AudioSystem.getAudioFileTypes();
	// Takes the first registered type whose extension ends the path. If none matches, the file is
	// saved as AIFF, and a warning is logged only when the path has a dot.
	AudioFileFormat.Type result = null;
	for (AudioFileFormat.Type fileType : fileTypes)
	{
	    if (path.endsWith( fileType.getExtension() ))
	    {
		result = fileType;
		break;
	    }
	}
	if (result == null)
	{
	    int lastDot = path.lastIndexOf( '.' );
	    if (lastDot >= 0)
	    {
		String extension = path.substring( lastDot );
		super.log( GraphErrorType.IllegalArgument, Severity.Warning, "File format \"{0}\" not supported. Saving in AIFF instead.", extension );
	    }
	    result = AudioFileFormat.Type.AIFF;
	}

	return result;
    }

    //
    // PlayStateBouncelet implementation
    //

    /**
     * Handle state change
     */
    private void handleStateChange()
    {
        // A negative desiredTime means no stop is scheduled.
        if (desiredTime >= 0 && getTime() >= desiredTime)
        {
            setPlayState( desiredState );
            desiredTime = -1;
        }
    }

    /**
     * Get the play state
     */
    @Override
    public PlayState getPlayState()
    {
        return playState;
    }

    /**
     * Indicate if the recording queue is ready
     */
    @Override
    public boolean isReadyToPlay()
    {
        if (buffer != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Indicate if module is in stopped mode
     */
    @Override
    public boolean isStopped()
    {
        if (playState == PlayState.STOP && writer == null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Stop playback now or at specified time.
     */
    @Override
    public void setPlayState( PlayState state, long when )
    {
        // Only stops can be deferred. Any other state takes effect at once, whatever the given
        // time.
        if (state == PlayState.STOP)
        {
            desiredState  = state;
            desiredTime   = when;
        }
        else
        {
            setPlayState( state );
        }
    }

    private void setPlayState( PlayState state )
    {
        // Mode has been modified
        if ((playState == PlayState.STOP) != (state == PlayState.STOP))
        {
            isPlayModeModified = true;
        }

        // Update status
        playState = state;
    }


    //
    // Runnable
    //

    @Override
    public void run()
    {
	short[] samples = null;

	while (!Thread.interrupted())
	{
	    // Wait
	    synchronized (this) {
		// Sleeps until openFile creates the queue and calls notify. Returning on interrupt lets a
		// writer that was never fed stop cleanly.
		while (buffer == null)
		{
		    try {
			wait();
		    } catch (InterruptedException ex) {
			return;
		    }
		}
	    }

	    // Write the file
	    float[] data;
	    try {
		data = buffer.take();
	    } catch (InterruptedException ex) {
		throw new InternalError( "Interrupted while taking buffer" );
	    }

	    // Transform
	    if (data == EOF)
	    {
		return;
	    }

	    // The short array is reused while block sizes stay the same, and reallocated only when the
	    // channel count or frame count changes.
	    if (samples == null || samples.length != data.length)
	    {
		samples = new short[ data.length ];
	    }
	    // Clamps to [-1, 1] and rounds half away from zero. For example, 0.5 becomes 16384 and
	    // -0.5 becomes -16384.
	    for (int i=0; i < data.length; i++)
	    {
		if (data[ i ] > 1.0f)
		{
		    samples[ i ] = Short.MAX_VALUE;
		}
		else if (data[i] < -1.0f)
		{
		    samples[ i ] = Short.MIN_VALUE;
		}
		else if (data[i] >= 0)
		{
		    samples[ i ] = (short) (data[ i ] * Short.MAX_VALUE + 0.5f);
		}
		else
		{
		    samples[ i ] = (short) (data[ i ] * Short.MAX_VALUE - 0.5f);
		}
	    }
	    // A new file buffer starts once fileBufferSize shorts are used. The direct buffer holds
	    // fileBufferSize shorts, a whole number of blocks, so each one is full when the next
	    // starts.
	    if (fileBuffer == null || fileBufferIndex >= fileBufferSize)
	    {
		ByteBuffer bbuffer = ByteBuffer.allocateDirect( fileBufferSize * 2 );
		fileBuffer = bbuffer.asShortBuffer();
		fileBufferIndex = 0;
		fileBuffers.add( fileBuffer );
	    }
	    fileBuffer.put( samples );
	    fileBufferIndex += samples.length;
	}
    }
    
    @Override
    public BounceletPriority getPriority()
    {
        return BounceletPriority.SINK;
    }

    @Override
    public boolean isSink()
    {
        return true;
    }
}
