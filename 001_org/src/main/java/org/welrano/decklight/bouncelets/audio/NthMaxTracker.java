/*
 * Tracks the size-th largest value pushed so far. It uses a min-heap holding at most size
 * candidates, whose head is that value. getResult stays negative infinity until size values have
 * been queued.
 */
package org.welrano.decklight.bouncelets.audio;

import java.util.PriorityQueue;
import java.util.Random;

public class NthMaxTracker {
    private final int size;
    private int nbElements = 0;
    private PriorityQueue<Float> queue;
    private float curRes = Float.NEGATIVE_INFINITY;

    public NthMaxTracker(int size) {
        queue = new PriorityQueue<Float>();
        this.size = size;
    }

    public int getSize() {return size;}

    public int getNbElements() { return nbElements; }

    public void push(float value) {
        nbElements++;
        // A value not above curRes cannot enter the top size. With size 3 and pushes 5, 1, 7, 3,
        // curRes becomes 1; then 3 is added, 1 is removed, and curRes becomes 3.
        if(value > curRes) {
            //the new value could be a candidate
            queue.add(value);
            int queueSize = queue.size();
            if(queueSize >= size) {
                if(queueSize > size) {
                    //remove the smallest element
                    queue.remove();
                }
                //now the top of our priority queue is our result
                curRes = queue.peek();
            }
        }
    }

    public float getResult() {
        return curRes;
    }

    /**
     * Prints 100 random values and then the 20th largest of them.
     */
    public static void main(String[] args) {
        Random rnd = new Random();
        NthMaxTracker tracker = new NthMaxTracker(20);

        for(int i = 0; i < 100; i++) {
            float value = rnd.nextFloat();
            System.out.println(value);
            tracker.push(value);
        }
        System.out.println("Result: "+tracker.getResult());
    }
}
