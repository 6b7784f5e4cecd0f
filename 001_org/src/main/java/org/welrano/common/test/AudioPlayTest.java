/*
 * Plays an audio file picked in a Swing file chooser through the shared audio device. Playback is
 * requested with the file's channel count and sample rate and the device's preferred frame size.
 * Blocks are then read into a per-channel float buffer and handed to the device until the source
 * yields no samples. Only after the loop ends is playback released and the stream closed.
 */
package org.welrano.common.test;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFileChooser;

import org.welrano.common.audio.IMultiChannelAudioSource;
import org.welrano.common.audio.device.AudioException;
import org.welrano.common.audio.device.AudioIO;
import org.welrano.common.audio.file.AudioFileFilter;
import org.welrano.common.audio.file.AudioInputStreamSource;
import org.welrano.common.gui.AwtTools;
import org.welrano.common.log.Debug;

public class AudioPlayTest
{

    public static void main(final String[] args) throws UnsupportedAudioFileException, IOException, AudioException, ClassNotFoundException
    {
        AwtTools.switchToNimbusLookAndFeel();

        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(AudioFileFilter.readInstance());
        int result = chooser.showOpenDialog(null);
        // Cancelling or closing the dialog returns before any device or stream is opened.
        if (result != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        File file = chooser.getSelectedFile();

        AudioIO device = AudioIO.instance();
        
        int bufferSize = device.preferredFrameSize();
        AudioInputStream stream = AudioSystem.getAudioInputStream(file);
        IMultiChannelAudioSource source = new AudioInputStreamSource(stream);

        // One row per channel, each one device frame long, so a read fills at most bufferSize
        // samples per channel.
        float buffer[][] = new float[source.getNbChannels()][bufferSize];
        
        device.requestPlayBack(0, source.getNbChannels(), (int) stream.getFormat().getSampleRate(), bufferSize, -1);
        
        int amount = source.getSamples(buffer);
        
        while (amount > 0)
        {
            // fill last block with zeros
            if (amount < bufferSize)
            {
                // Zeroes the tail after the last read sample so stale data from the previous block
                // is not played; with amount 300 and bufferSize 512, indices 300 to 511 are
                // cleared.
                for (int chan = 0; chan < buffer.length; chan++)
                {
                    Arrays.fill(buffer[chan], amount, bufferSize, 0f);
                }
            }            
            
            // play returns false on an overrun, which is only logged; playback carries on.
            boolean xrun = !device.play(buffer);

            if (xrun)
            {
                Debug.warn("Audio device overrun");
            }

            amount = source.getSamples(buffer);
        }

        device.releasePlayBack();
        stream.close();
    }

}
