/*
 * Evaluates an evolved, integer-encoded program once per tick. A snapshot of 34 robot and opponent
 * measurements plus a few fixed constants is laid out as a flat pool of doubles. The pool then
 * passes through one or more layers of arithmetic cells whose operators and operand slots are
 * picked by a flat int config. Each layer reads the whole pool so far and appends its cell
 * results, so later layers and the final output pointers can reach any raw input, constant or
 * earlier cell. CartesianProgram splits the genome across layers in setConfig. Its evaluateTick
 * fills the inputs, runs the layers in order and copies pointer-selected pool values into the
 * single RobotOutputs instance returned by getOutputs.
 */
package dev.zenrorio;

import java.util.Arrays;

public class CartesianGP {
    /**
     * Source layer holding one tick of sensor values; it takes no inputs and no config, and
     * getOutputs flattens the 34 fields in declaration order followed by REFERENCE_CONSTS, so pool
     * slots 0 to 33 are measurements and slots 34 to 41 are constants.
     */
    static class RobotInputs implements CartesianLayer {
        // --- Absolute Reference Directions (radians) ---
        static final double NORTH = 0.0;
        static final double EAST  = Math.PI / 2.0;
        static final double SOUTH = Math.PI;
        static final double WEST  = 3.0 * Math.PI / 2.0;

        double opponentBearing;
        double opponentHeading;

        double opponentDistance;
        double opponentWallDistance;
        double opponentNearestWall;
        double opponentGunHeat;
        double opponentTimeSinceFire;

        double ourHeading;
        double ourWallDistance;
        double ourNearestWall;
        double ourGunHeat;
        double ourGunHeading;
        double gunAimError;

        double opponentVelocityX;
        double opponentVelocityY;
        double ourEnergy;
        double opponentEnergy;
        double battleTime;

        double ourVelocity;
        double ourAngularVelocity;
        double sinTime;
        double cosTime;

        double opponentLateralVelocity;
        double opponentRadialVelocity;
        double timeSinceDirectionChange;
        double gunAimErrorAverage;

        double waveDangerLeft;
        double waveDangerRight;
        double waveUrgency;

        double waveBearing;

        double register0;
        double register1;
        double register2;
        double register3;

        /**
         * Fixed values placed after the measurements so cells can read constants through ordinary
         * operand references; adding an entry shifts the pool slot of every layer cell after them,
         * which changes what an existing genome computes.
         */
        static final double[] REFERENCE_CONSTS = {
            0.0,                 // CONST_ZERO
            1.0,                 // CONST_ONE
            -1.0,                // CONST_NEG_ONE
            2.0,                 // CONST_TWO
            0.5,                 // CONST_HALF
            10.0,
            Math.PI,

            // State Thresholds
            0.25
        };
        private static final int NUM_INPUT_VALUES = 12;
        private static final int NUM_EXTRA_INPUTS = 22;
        /**
         * 12 + 22 + 8 gives 42 pool slots; the sum must stay equal to the 34 fields written in
         * getOutputs plus the constants, because the arraycopy of the constants starts at the
         * fixed slot 34.
         */
        private static final int NUM_OUTPUTS = NUM_INPUT_VALUES + NUM_EXTRA_INPUTS + REFERENCE_CONSTS.length;

        @Override
        public int getOutputSize() {
            return NUM_OUTPUTS;
        }

        @Override
        public int getInputSize() { return 0; }

        @Override
        public void setInputs(double[] inputs) {
            // Do nothing
        }

        @Override
        public int getConfigSize() { return 0; }

        @Override
        public int[] getConfig() { return new int[0]; }

        @Override
        public void setConfig(int[] config) {
            // Do nothing
        }

        @Override
        public double[] getOutputs() {
            // A fresh array on each call, so a pool already handed to the layers is never changed
            // by later field updates.
            double[] outputs = new double[NUM_OUTPUTS];
            outputs[0] = opponentBearing;
            outputs[1] = opponentHeading;
            outputs[2] = opponentDistance;
            outputs[3] = opponentWallDistance;
            outputs[4] = opponentNearestWall;
            outputs[5] = opponentGunHeat;
            outputs[6] = opponentTimeSinceFire;
            outputs[7] = ourHeading;
            outputs[8] = ourWallDistance;
            outputs[9] = ourNearestWall;
            outputs[10] = ourGunHeat;
            outputs[11] = ourGunHeading;
            outputs[12] = gunAimError;
            outputs[13] = opponentVelocityX;
            outputs[14] = opponentVelocityY;
            outputs[15] = ourEnergy;
            outputs[16] = opponentEnergy;
            outputs[17] = battleTime;
            outputs[18] = ourVelocity;
            outputs[19] = ourAngularVelocity;
            outputs[20] = sinTime;
            outputs[21] = cosTime;
            outputs[22] = opponentLateralVelocity;
            outputs[23] = opponentRadialVelocity;
            outputs[24] = timeSinceDirectionChange;
            outputs[25] = gunAimErrorAverage;
            outputs[26] = waveDangerLeft;
            outputs[27] = waveDangerRight;
            outputs[28] = waveUrgency;
            outputs[29] = waveBearing;
            outputs[30] = register0;
            outputs[31] = register1;
            outputs[32] = register2;
            outputs[33] = register3;
            System.arraycopy(REFERENCE_CONSTS, 0, outputs, 34, REFERENCE_CONSTS.length);
            return outputs;
        }
    }

    /**
     * Sink layer that produces no outputs and reads exactly 11 values by position, so evaluateTick
     * needs at least 11 output pointers or setInputs throws ArrayIndexOutOfBoundsException; any
     * pointers past the eleventh are ignored.
     */
    static class RobotOutputs implements CartesianLayer {
        double moveXTarget;
        double moveYTarget;
        double firePowerTarget;
        double gunAngleTarget;

        double directScore;
        double wallScore;
        double strafeScore;

        double register0;
        double register1;
        double register2;
        double register3;

        /**
         * Instance field rather than static; it equals the highest index read in setInputs plus
         * one.
         */
        final int NUM_INPUTS = 11;

        @Override public int getOutputSize() { return 0; }
        @Override public double[] getOutputs() { return new double[0]; }

        @Override
        public int getInputSize() { return NUM_INPUTS; }

        @Override
        public void setInputs(double[] inputs) {
            // Positions 0 to 3 are the action targets, 4 to 6 the three scores and 7 to 10 the
            // registers, so this order fixes which output pointer feeds which field.
            moveXTarget = inputs[0];
            moveYTarget = inputs[1];
            firePowerTarget = inputs[2];
            gunAngleTarget = inputs[3];

            directScore = inputs[4];
            wallScore = inputs[5];
            strafeScore = inputs[6];

            register0 = inputs[7];
            register1 = inputs[8];
            register2 = inputs[9];
            register3 = inputs[10];
        }

        @Override
        public int getConfigSize() { return 0; }

        @Override
        public int[] getConfig() { return new int[0]; }

        @Override
        public void setConfig(int[] config) { }
    }

    /**
     * Layer of feed-forward cells, each described by three config ints: operator, first operand
     * slot and second operand slot. A cell may read any slot of the incoming pool or any earlier
     * cell of the same layer, so one layer can chain operations internally.
     */
    static class CartesianOpsLayer implements CartesianLayer {

        enum OPS {
            ADD, SUB, MUL, DIV, SIN, COS, ATAN2,
            MAX, MIN, ABS, GT
        }

        // Static mapping switch block for direct mathematical reductions
        static double runCell(OPS op, double in1, double in2) {
            // SIN, COS and ABS ignore in2, so a cell's second reference has no effect for them; GT
            // yields 1.0 or 0.0, a flag that other cells can multiply by.
            switch (op) {
                case ADD:   return in1 + in2;
                case SUB:   return in1 - in2;
                case MUL:   return in1 * in2;
                // A zero divisor yields 0.0 instead of infinity or NaN; a huge quotient from a
                // tiny divisor can still overflow, and setInputs then zeroes it.
                case DIV:   return (in2 == 0.0) ? 0.0 : in1 / in2; // Safe divide
                case SIN:   return Math.sin(in1);
                case COS:   return Math.cos(in1);
                case ATAN2: return Math.atan2(in1, in2);
                case MAX:   return Math.max(in1, in2);
                case MIN:   return Math.min(in1, in2);
                case ABS:   return Math.abs(in1);
                case GT:    return in1 > in2 ? 1.0 : 0.0;
                default:    return 0.0;
            }
        }

        private double[] cellOutputs;
        private double[] availableInputs;
        private int numCells;


        /**
         * Flat genome for this layer, numCells * 3 ints; a new layer starts with all zeros, which
         * makes every cell ADD pool slot 0 to itself.
         */
        int[] config;

        public CartesianOpsLayer(int numCells) {
            this.numCells = numCells;
            // getConfigSize depends on numCells, so numCells is assigned first; a negative cell
            // count makes this allocation throw NegativeArraySizeException.
            this.config = new int[getConfigSize()];
        }

        @Override
        public void setInputs(double[] inputs) {
            this.availableInputs = inputs;
            // The buffer is replaced on every evaluation, so an array obtained earlier from
            // getOutputs keeps the previous tick's values.
            this.cellOutputs = new double[numCells];
            int totalInputsCount = inputs.length;

            for (int i = 0; i < numCells; i++) {
                int base = i * 3;

                // 1. Extract and modularly map operator instruction mapping
                int opIndex = Math.abs(config[base]) % OPS.values().length;
                // The modulo maps any int onto the 11 operators; for example, a gene of 15 or -15
                // gives index 4, which is SIN.
                OPS op = OPS.values()[opIndex];

                // 2. Map up operand pointers explicitly.
                // A cell can only read from the original inputs OR earlier-indexed cells (i).
                int maxPoolSize = totalInputsCount + i;

                // With the 42-slot program pool, cell 2 sees 44 slots: a reference of 43 reads
                // cell 1 of this layer, and 100 wraps to 100 % 44 = 12, which is gunAimError.
                // Inside CartesianProgram the pool is never empty, so this modulo cannot divide by
                // zero there.
                int in1Ref = Math.abs(config[base + 1]) % maxPoolSize;
                int in2Ref = Math.abs(config[base + 2]) % maxPoolSize;

                // 3. Extract values from the underlying combined network pool
                double val1 = getPoolValue(in1Ref, inputs, cellOutputs, totalInputsCount);
                double val2 = getPoolValue(in2Ref, inputs, cellOutputs, totalInputsCount);

                // 4. Compute value; non-finite results are replaced by zero
                double value = runCell(op, val1, val2);

                // NaN or infinity, for example from MUL overflow or a NaN read from the pool,
                // becomes 0.0, so no cell output is ever non-finite.
                cellOutputs[i] = Double.isFinite(value) ? value : 0.0;
            }
        }

        /**
         * Slots below totalInputs index the incoming pool; higher slots index this layer's cells,
         * and these are always already computed because references were reduced modulo totalInputs
         * + i.
         */
        private double getPoolValue(int ref, double[] inputs, double[] outputsSoFar, int totalInputs) {
            if (ref < totalInputs) {
                return inputs[ref];
            } else {
                return outputsSoFar[ref - totalInputs];
            }
        }

        @Override
        public double[] getOutputs() {
            // Before the first setInputs there are no results, so an empty array is returned
            // rather than null.
            return cellOutputs != null ? cellOutputs : new double[0];
        }

        @Override
        public int getOutputSize() {
            return numCells;
        }

        @Override
        public int getInputSize() {
            return numCells * 2;
        }

        @Override
        public int getConfigSize() {
            return numCells * 3; // operator and two operand references per cell
        }

        /**
         * Returns the live array, not a copy; CartesianProgram.getConfig copies it out.
         */
        @Override
        public int[] getConfig() { return config; }

        /**
         * Keeps the given array by reference; setInputs reads three entries per cell, so a shorter
         * array throws there.
         */
        @Override
        public void setConfig(int[] config) { this.config = config; }
    }

    /**
     * Ties the source layer, the ordered op layers and the sink layer together; both the genome
     * layout and evaluation walk the layers in array order, so the i-th block of the flat config
     * belongs to the i-th layer.
     */
    static class CartesianProgram {
        private final RobotInputs inputs = new RobotInputs();

        // Hidden layers, evaluated in order
        private final CartesianOpsLayer[] layers;

        private final RobotOutputs outputs = new RobotOutputs();
        /**
         * Indices into the final pool, one per RobotOutputs field; any int is accepted because
         * evaluateTick reduces it with abs and modulo.
         */
        private final int[] outputPointers;

        // Single-layer convenience constructor
        public CartesianProgram(int numCells, int[] outputPointers) {
            this(new int[]{ numCells }, outputPointers);
        }

        // Builds one layer per entry of layerCells, each with that many cells
        public CartesianProgram(int[] layerCells, int[] outputPointers) {
            // An empty layer list is rejected, but a layer with zero cells is allowed and simply
            // adds nothing to the pool.
            if (layerCells == null || layerCells.length == 0) {
                throw new IllegalArgumentException("at least one layer is required");
            }

            this.layers = new CartesianOpsLayer[layerCells.length];
            for (int i = 0; i < layerCells.length; i++) {
                this.layers[i] = new CartesianOpsLayer(layerCells[i]);
            }

            this.outputPointers = outputPointers;
        }

        public int getLayerCount() {
            return layers.length;
        }

        public int getCellCount() {
            int cells = 0;
            for (CartesianOpsLayer layer : layers) {
                cells += layer.getOutputSize();
            }
            return cells;
        }

        public int getConfigSize() {
            int size = 0;
            for (CartesianOpsLayer layer : layers) {
                size += layer.getConfigSize();
            }
            return size;
        }

        /**
         * Concatenates each layer's genome in layer order into a new array, the same layout
         * setConfig expects, so getConfig followed by setConfig round-trips.
         */
        public int[] getConfig() {
            int[] config = new int[getConfigSize()];
            int offset = 0;
            for (CartesianOpsLayer layer : layers) {
                int size = layer.getConfigSize();
                System.arraycopy(layer.getConfig(), 0, config, offset, size);
                offset += size;
            }
            return config;
        }

        public void setConfig(int[] config) {
            // Length is checked before any layer is touched, so no layer gets a misaligned slice;
            // for example, layers of 10 and 5 cells need 30 + 15 = 45 ints, and the first 30 go to
            // layer 0.
            if (config.length != getConfigSize()) {
                throw new IllegalArgumentException(
                    "expected " + getConfigSize() + " config values, got " + config.length
                );
            }

            int offset = 0;
            for (CartesianOpsLayer layer : layers) {
                int size = layer.getConfigSize();
                // Each layer gets its own copy of its slice, so later edits to the caller's array
                // do not reach the layers.
                layer.setConfig(Arrays.copyOfRange(config, offset, offset + size));
                offset += size;
            }
        }

        // Forward evaluation pass
        public void evaluateTick(
            double opponentBearing, double opponentHeading, double opponentDistance,
            double opponentWallDistance, double opponentNearestWall, double opponentGunHeat,
            double opponentTimeSinceFire, double ourHeading, double ourWallDistance,
            double ourNearestWall, double ourGunHeat, double ourGunHeading,
            double gunAimError, double opponentVelocityX, double opponentVelocityY,
            double ourEnergy, double opponentEnergy, double battleTime,
            double ourVelocity, double ourAngularVelocity, double sinTime, double cosTime,
            double opponentLateralVelocity, double opponentRadialVelocity,
            double timeSinceDirectionChange, double gunAimErrorAverage,
            double waveDangerLeft, double waveDangerRight, double waveUrgency,
            double waveBearing,
            double register0, double register1, double register2, double register3
        ) {
            // Each argument goes into the field of the same name, and RobotInputs.getOutputs fixes
            // that field's pool slot; register values passed here let a caller carry the previous
            // tick's output registers forward.
            inputs.opponentBearing = opponentBearing;
            inputs.opponentHeading = opponentHeading;
            inputs.opponentDistance = opponentDistance;
            inputs.opponentWallDistance = opponentWallDistance;
            inputs.opponentNearestWall = opponentNearestWall;
            inputs.opponentGunHeat = opponentGunHeat;
            inputs.opponentTimeSinceFire = opponentTimeSinceFire;
            inputs.ourHeading = ourHeading;
            inputs.ourWallDistance = ourWallDistance;
            inputs.ourNearestWall = ourNearestWall;
            inputs.ourGunHeat = ourGunHeat;
            inputs.ourGunHeading = ourGunHeading;
            inputs.gunAimError = gunAimError;
            inputs.opponentVelocityX = opponentVelocityX;
            inputs.opponentVelocityY = opponentVelocityY;
            inputs.ourEnergy = ourEnergy;
            inputs.opponentEnergy = opponentEnergy;
            inputs.battleTime = battleTime;

            inputs.ourVelocity = ourVelocity;
            inputs.ourAngularVelocity = ourAngularVelocity;
            inputs.sinTime = sinTime;
            inputs.cosTime = cosTime;
            inputs.opponentLateralVelocity = opponentLateralVelocity;
            inputs.opponentRadialVelocity = opponentRadialVelocity;
            inputs.timeSinceDirectionChange = timeSinceDirectionChange;
            inputs.gunAimErrorAverage = gunAimErrorAverage;
            inputs.waveDangerLeft = waveDangerLeft;
            inputs.waveDangerRight = waveDangerRight;
            inputs.waveUrgency = waveUrgency;
            inputs.waveBearing = waveBearing;
            inputs.register0 = register0;
            inputs.register1 = register1;
            inputs.register2 = register2;
            inputs.register3 = register3;

            // Start with raw environment inputs
            double[] currentPool = inputs.getOutputs();

            // Pass through all intermediary layers.
            // Every layer's output values are concatenated on top of all previous pools.
            for (CartesianOpsLayer layer : layers) {
                // Each layer sees the whole pool so far: with layers of 10 and 5 cells, the first
                // sees 42 slots, the second sees 52, and the final pool has 57.
                layer.setInputs(currentPool);

                double[] layerOutputs = layer.getOutputs();
                // A new, larger array is built for each layer, so the pool array passed to an
                // earlier layer is left unchanged.
                double[] newPool = new double[currentPool.length + layerOutputs.length];

                System.arraycopy(currentPool, 0, newPool, 0, currentPool.length);
                System.arraycopy(layerOutputs, 0, newPool, currentPool.length, layerOutputs.length);

                currentPool = newPool;
            }

            // Build final action inputs directly off the combined pool
            double[] finalActionValues = new double[outputPointers.length];
            for (int i = 0; i < outputPointers.length; i++) {
                // Pointers wrap over the final pool: in a 57-slot pool, 45 reads cell 3 of the
                // first layer, and -60 reads slot 60 % 57 = 3, which is opponentWallDistance.
                int ptr = Math.abs(outputPointers[i]) % currentPool.length;
                finalActionValues[i] = currentPool[ptr];
            }

            // RobotOutputs reads the first 11 values, so fewer pointers make this call throw.
            outputs.setInputs(finalActionValues);
        }

        /**
         * The same instance is returned on every call and is overwritten by each evaluateTick, so
         * its values must be read before the next evaluation.
         */
        public RobotOutputs getOutputs() {
            return outputs;
        }
    }

    /**
     * Common contract for the source, op and sink layers: values flow through setInputs and
     * getOutputs as flat double arrays, and behaviour is set by a flat int config, which the
     * source and sink layers leave empty.
     */
    public interface CartesianLayer {
        int getOutputSize();
        double[] getOutputs();


        int getInputSize();

        void setInputs(double[] inputs);

        int getConfigSize();
        int[] getConfig();
        void setConfig(int[] config);
    }

}
