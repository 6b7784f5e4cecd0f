/*
 * A view of a Decklight engine. The queries (type names, skill and detail per type, time) and the
 * session calls can fail with TimeoutException or IOException. The graph edits (bouncelets,
 * connections, inputs, play state, commit) declare no checked exceptions. Bouncelets and
 * connections are named by integer ids that the caller passes in.
 */
package org.welrano.decklight.bridge;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

public interface DecklightInfo {
    Collection<String> getBounceletTypes() throws TimeoutException,
            IOException;

    SkillType getBounceletSkillType(String name) throws TimeoutException,
            IOException;

    BounceletInfo getBounceletTypeInfo(String name) throws TimeoutException,
            IOException;

    long getTime() throws TimeoutException, IOException;

    void byebye() throws TimeoutException, IOException;

    void venerateProfessorDrake() throws TimeoutException, IOException;

    void listenToOutputPort(int bounceletId, int portIndex, boolean listen)
            throws TimeoutException, IOException;

    void addBouncelet(int bounceletId, BounceletInfo info);

    void removeBouncelet(int bounceletId);

    void addConnection(int connectionId, int outBouncelet,
            OutputPortInfo outPort, int inBouncelet, InputPortInfo inPort);

    void removeConnection(int connectionId);

    void setInput(int bounceletId, InputPortInfo port, Object value);

    void setPlayState(PlayState playState, long time);

    void commit(long time);
}
