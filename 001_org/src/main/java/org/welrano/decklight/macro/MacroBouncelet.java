package org.welrano.decklight.macro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Groups other Bouncelets into one unit and exposes only the ports chosen by the subclass; the
 * port lists are built once on first request and cached.
 */
public abstract class MacroBouncelet extends BounceletBase {

    private List<InputPort<?>> inputPorts = null;

    private List<OutputPort<?>> outputPorts = null;

    public MacroBouncelet(String name, String description) {
        super(name, description);
    }

    public MacroBouncelet(String name, String description, boolean isTarget) {
        super(name, description, isTarget);
    }

    /**
     * Flattens nested macros so the result holds only non-macro parts, in depth-first order;
     * macros themselves never appear in it.
     */
    protected final BounceletBase[] getDeepParts(BounceletBase[] parts) {

        List<BounceletBase> result = new ArrayList<BounceletBase>();

        fillDeepParts(parts, result);

        BounceletBase[] arr = new BounceletBase[result.size()];
        result.toArray(arr);

        return arr;
    }

    private void fillDeepParts(BounceletBase[] parts, List<BounceletBase> result) {

        for (BounceletBase part : parts) {
            if (part instanceof MacroBouncelet) {
                MacroBouncelet macro = (MacroBouncelet) part;
                // Recurses through the nested macro's own parts, so macros nested to any depth are
                // expanded.
                fillDeepParts(macro.getParts(), result);
            } else {
                result.add(part);
            }
        }
    }

    /**
     * Only direct macro children get their internal connections created here; plain parts are
     * skipped, and deeper macros rely on their parent's createInternalConnections.
     */
    protected final void createDeepInternalConnections(Connector connector, BounceletBase[] parts) {

        for (BounceletBase part : parts) {
            if (part instanceof MacroBouncelet) {
                MacroBouncelet macro = (MacroBouncelet) part;
                macro.createInternalConnections(connector);
            }
        }

    }

    /**
     * This method returns the various Bouncelets that makes the Macro.
     * 
     * @return the various Bouncelets that makes the Macro.
     */
    @Override
    public abstract BounceletBase[] getParts();

    /**
     * This method should return what are the input ports of the whole macro, which might not be the same as the list of all ports
     * on the internal parts that compose the macro. When calling this method, the parts returned via {@link #getParts()} will have
     * already been initialized.
     * 
     * @return an array with the input ports of the macro Bouncelet.
     */
    protected abstract InputPort<?>[] getMacroInputPorts();

    /**
     * This method should return what are the output ports of the whole macro, which might not be the same as the list of all ports
     * on the internal parts that compose the macro. When calling this method, the parts returned via {@link #getParts()} will have
     * already been initialized.
     * 
     * @return an array with the output ports of the macro Bouncelet.
     */
    protected abstract OutputPort<?>[] getMacroOutputPorts();

    /**
     * This method is responsible for creating all the internal connections between the various part of the Macro.
     * 
     * @param connector
     *        the {@link Connector} to use to create the connections.
     */
    @Override
    public abstract void createInternalConnections(Connector connector);

    @Override
    public final List<InputPort<?>> getInputPorts() {
        // Built on first call only, so later changes to what getMacroInputPorts returns are never
        // seen.
        if (inputPorts == null) {
            Set<String> names = new HashSet<String>();

            // make sure the parts have set up their own ports first
            for (BounceletBase part : getParts()) {
                // Parts must build their ports first, since the macro ports returned next are
                // usually taken from those parts.
                part.getInputPorts();
            }
            InputPort<?>[] ports = getMacroInputPorts();
            inputPorts = new ArrayList<InputPort<?>>(ports.length);
            for (InputPort<?> port : ports) {
                inputPorts.add(port);

                String name = port.getName();
                // Names must be unique within the macro; on a duplicate the partial list is
                // dropped, so later calls build it again and throw again.
                if (names.contains(name)) {
                    inputPorts = null;
                    throw new IllegalStateException("Duplicate input port name: " + name);
                }
                names.add(name);
            }
        }
        return inputPorts;
    }

    @Override
    public final List<OutputPort<?>> getOutputPorts() {
        // Built on first call only; mirrors getInputPorts for output ports.
        if (outputPorts == null) {
            Set<String> names = new HashSet<String>();

            // make sure the parts have set up their own ports first
            for (BounceletBase part : getParts()) {
                part.getOutputPorts();
            }
            OutputPort<?>[] ports = getMacroOutputPorts();
            outputPorts = new ArrayList<OutputPort<?>>(ports.length);
            for (OutputPort<?> port : ports) {
                outputPorts.add(port);

                String name = port.getName();
                // Same uniqueness rule and dropped partial list as for input ports.
                if (names.contains(name)) {
                    outputPorts = null;
                    throw new IllegalStateException("Duplicate output port name: " + name);
                }
                names.add(name);
            }
        }
        return outputPorts;
    }

    @Override
    public String toString() {
        return "Macro:" + getClass().getSimpleName();
    }
}
