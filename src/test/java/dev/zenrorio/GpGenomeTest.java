/*
 * Tests GpGenome's random generation, mutation, padding, live-gene search and text encoding
 * against one another, and checks through CartesianGP that padding leaves every output unchanged.
 * The text form is a version tag, comma-separated layer sizes and the genes, separated by colons.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class GpGenomeTest {

    @Test
    void randomAndMutatedGenomesAreValidAndDecodeFromTheirEncoding() {
        Random rnd = new Random(7);
        int[] layerSizes = {5, 8};
        GpGenome.Genome random = GpGenome.randomGenome(layerSizes, rnd);
        GpGenome.Genome mutated = GpGenome.mutate(random, rnd, 6);
        // Without this check, a mutate that returned its input unchanged would still pass the
        // round trip below.
        assertFalse(Arrays.equals(random.config, mutated.config));

        for (GpGenome.Genome genome : new GpGenome.Genome[] {random, mutated}) {
            assertTrue(GpGenome.isValid(genome));
            GpGenome.Genome decoded = GpGenome.decode(GpGenome.encode(genome));
            assertArrayEquals(layerSizes, decoded.layerSizes);
            assertArrayEquals(genome.config, decoded.config);
        }
        // Cutting the header by length requires encode to write the layer sizes as "5,8";
        // rebuilding the header with formatLayerSizes must then decode to the same genes.
        String genes = GpGenome.encode(random).substring("v11:5,8:".length());
        assertArrayEquals(random.config,
                GpGenome.decode("v11:" + GpGenome.formatLayerSizes(layerSizes) + ":" + genes).config);
    }

    @Test
    void fullLiveBiasMutatesOnlyLiveGenes() {
        // The 9 cells padded in front of the seed are read by no output, so only genes 27.. live.
        GpGenome.Genome padded = GpGenome.padTo(GpGenome.seedGenome(GpGenome.DEFAULT_LAYER_SIZES), 20);
        int[] live = GpGenome.liveGeneIndices(padded);
        assertEquals(27, live[0]);

        // A bias of 1.0 with the live index list confines all 10 mutations to live genes, so the
        // 27 dead genes, 9 padded cells of 3, must be unchanged.
        GpGenome.Genome mutated = GpGenome.mutate(padded, new Random(3), 10, live, 1.0);
        for (int i = 0; i < 27; i++) assertEquals(padded.config[i], mutated.config[i]);
        assertTrue(GpGenome.isValid(mutated));
    }

    @Test
    void paddingKeepsTheProgramsOutputs() {
        GpGenome.Genome genome = GpGenome.randomGenome(new int[] {11}, new Random(11));
        GpGenome.Genome padded = GpGenome.padTo(genome, 16);
        // 34 values in [-1, 1), the number evaluateTick takes; both programs get the same array.
        double[] inputs = new Random(5).doubles(34, -1, 1).toArray();

        assertArrayEquals(outputs(genome, inputs), outputs(padded, inputs));
    }

    @Test
    void decodeRejectsAWrongVersionAMisfitGeneCountAndAnOutOfRangeGene() {
        // The seed's genes without their "v11:11:" header; decoding "v11:" plus bare genes must
        // still yield a valid genome.
        String seedGenes = GpGenome.encode(GpGenome.seedGenome(GpGenome.DEFAULT_LAYER_SIZES))
                .substring("v11:11:".length());
        assertTrue(GpGenome.isValid(GpGenome.decode("v11:" + seedGenes)));

        assertThrows(IllegalArgumentException.class, () -> GpGenome.decode("v10:11:" + seedGenes));
        // The seed has 33 genes, 11 cells of 3, so a header of 12 cells, which needs 36, must be
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> GpGenome.decode("v11:12:" + seedGenes));
        // Cell 0 may read only the 42 inputs, 0..41.
        assertThrows(IllegalArgumentException.class,
                () -> GpGenome.decode("v11:11:0,42" + seedGenes.substring("0,35".length())));
    }

    /**
     * Builds a program from the genome's layers and the output pointers GpGenome derives from
     * them, runs one tick, and returns all 11 outputs, registers included, so any change in
     * behaviour shows up in the array.
     */
    private static double[] outputs(GpGenome.Genome genome, double[] in) {
        CartesianGP.CartesianProgram program = new CartesianGP.CartesianProgram(genome.layerSizes,
                GpGenome.outputPointers(genome.layerSizes));
        program.setConfig(genome.config);
        program.evaluateTick(in[0], in[1], in[2], in[3], in[4], in[5], in[6], in[7], in[8], in[9],
                in[10], in[11], in[12], in[13], in[14], in[15], in[16], in[17], in[18], in[19],
                in[20], in[21], in[22], in[23], in[24], in[25], in[26], in[27], in[28], in[29],
                in[30], in[31], in[32], in[33]);
        CartesianGP.RobotOutputs out = program.getOutputs();
        return new double[] {out.moveXTarget, out.moveYTarget, out.firePowerTarget, out.gunAngleTarget,
                out.directScore, out.wallScore, out.strafeScore,
                out.register0, out.register1, out.register2, out.register3};
    }
}
