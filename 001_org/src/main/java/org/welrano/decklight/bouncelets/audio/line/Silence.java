/*
 * Outputs one block of silent audio per cycle. The frame count follows the global block size and
 * the channel count follows the input. The window info is cached and rebuilt only when the block
 * size changes.
 */
package org.welrano.decklight.bouncelets.audio.line;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InInt;

/**
 * Silence audio.
 */
public class Silence extends Bouncelet
{
    //    
    // members
    //

    // Inputs
    public InInt inChannels = new InInt("channels", "Number of channels", 1, 1, 16);

    // Outputs
    public OutAudio outAudio = new OutAudio("out", "Silence");

    // State
    private int nbFrames;
    /**
     * Last channel count read. It is only stored; prepare gets the value read in the current
     * cycle.
     */
    private int nbChannels;
    /**
     * Window info for the current block size, reused across cycles until that size changes.
     */
    private WindowInfo noWindow;

    //
    // constructors
    //

    public Silence()
    {
        super( "audio.line.silence", "Generate silence");
        
        super.setSkillType( SkillType.EXPERT );

        inChannels.setSkillType( SkillType.ADVANCED );
    }

    //
    // Bouncelet overrides
    //

    @Override
    public void cycle()
    {
        // Number of frames
        int nbFrames = AudioConfig.blockSize();
	assert nbFrames != 0;
	// The field starts at 0, which the assert rules out as a block size, so the first cycle always
	// builds the window.
	if (this.nbFrames != nbFrames)
	{
	    this.nbFrames = nbFrames;
	    this.noWindow = WindowInfo.noWindow( nbFrames );
	}

	// Number of channels
	int nbChannels = inChannels.read().intValue();
	if (this.nbChannels != nbChannels)
	{
	    this.nbChannels = nbChannels;
	}

        // Generate an empty buffer
        outAudio.prepare( nbChannels, nbFrames, noWindow );
        WaveData wave = outAudio.get();
        for (int chan=0; chan < wave.nbChannels; chan++)
        {
            float[] samples = wave.data[ chan ];
            // Every channel is zeroed each cycle, so the output is silent whatever the prepared
            // buffer held before.
            Arrays.fill( samples, 0f );
        }
    }
    
    @Override
    public boolean isSource()
    {
        return true;
    }

}
