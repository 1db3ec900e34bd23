package dev.zenrorio;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

/**
 * Pure static helpers for the CGP genome representation.
 *
 * <p>The genome is a flat {@code int[]} factored into per-cell triplets, with
 * {@code GENES_PER_CELL} genes per cell arranged as {@code [op, in1, in2]}.
 * The flat gene array is kept layer-major.
 *
 * <p>Encoded genome format:
 * {@code v11:<layer-sizes>:<csv-genes>}, e.g. {@code v11:11:2,1,3,...}.
 * Layer sizes may be separated by {@code ,} or {@code x}. If the layer-size
 * section is omitted, the genes form a single layer.
 *
 * <h3>Input pool</h3>
 *
 * <p>The pool of inputs visible to the genome is supplied by
 * {@code new CartesianGP.RobotInputs().getOutputSize()} --- the robot's
 * sensor inputs plus the reference constants. Input refs for cell
 * {@code k} range over {@code [0, inputCount + k)}.
 *
 * <h3>Genome constraints</h3>
 *
 * <p>Each layer needs at least three cells, and a genome needs at least
 * eleven cells in total, one per output pointer. The default layout is a
 * single eleven-cell layer, see {@link #DEFAULT_LAYER_SIZES}. A genome can
 * also be supplied via the {@code kurtbot.gp.config} system property.
 */
final class GpGenome {

  // -------------------------------------------------------------------- constants

  /** System property that selects a specific genome to evaluate. */
  static final String CONFIG_PROPERTY = "kurtbot.gp.config";

  /** Schema version of the genome format. */
  static final int SCHEMA_VERSION = 11;

  /** Genome string prefix encoding the config version. */
  static final String VERSION_PREFIX = "v" + SCHEMA_VERSION + ":";

  /** Minimum total genome cells, equal to the number of output pointers. */
  static final int MIN_CELLS = 11;
  /** Minimum cells in each genome layer. */
  static final int MIN_CELLS_PER_LAYER = 3;

  /** Default one-layer layout. Edit this to change the standard body size. */
  static final int DEFAULT_CELLS = MIN_CELLS;
  static final int[] DEFAULT_LAYER_SIZES = { DEFAULT_CELLS };

  /** Genes per cell triplet = [op, in1, in2]. */
  static final int GENES_PER_CELL = 3;
  static final int OPS_COUNT = CartesianGP.CartesianOpsLayer.OPS.values().length;

  private GpGenome() {
  }

  /** Parsed encoded genome. */
  static final class Genome {
    final int[] layerSizes;
    final int[] config;

    Genome(final int[] layerSizes, final int[] config) {
      this.layerSizes = layerSizes.clone();
      // layerSizes is copied but config is stored as given. Callers in this class always pass a
      // freshly built or cloned array.
      this.config = config;
    }
  }

  static void validateLayerSizes(final int[] layerSizes) {
    if (layerSizes == null || layerSizes.length == 0) {
      throw new IllegalArgumentException("at least one layer is required");
    }
    int total = 0;
    for (int layerSize : layerSizes) {
      if (layerSize < MIN_CELLS_PER_LAYER) {
        throw new IllegalArgumentException("each layer needs at least " + MIN_CELLS_PER_LAYER + " cells");
      }
      total += layerSize;
    }
    if (total < MIN_CELLS) {
      throw new IllegalArgumentException("a genome needs at least " + MIN_CELLS + " cells");
    }
  }

  static int totalCells(final int[] layerSizes) {
    validateLayerSizes(layerSizes);
    int total = 0;
    for (int layerSize : layerSizes) {
      total += layerSize;
    }
    return total;
  }

  static int configSize(final int[] layerSizes) {
    return totalCells(layerSizes) * GENES_PER_CELL;
  }

  static int inputCount() {
    return new CartesianGP.RobotInputs().getOutputSize();
  }

  /**
   * Final output pointers for a genome layout. These reference the last
   * eleven cells of the genome.
   */
  static int[] outputPointers(final int[] layerSizes) {
    final int totalCells = totalCells(layerSizes);
    final int inputCount = inputCount();
    // The first three pointers are reversed against cell order. With 11 cells they reference cells
    // 2, 1, 0, 3, 4, ..., 10. Requires totalCells >= MIN_CELLS so that no pointer falls below
    // inputCount.
    return new int[] {
      inputCount + totalCells - 9,
      inputCount + totalCells - 10,
      inputCount + totalCells - 11,
      inputCount + totalCells - 8,
      inputCount + totalCells - 7,
      inputCount + totalCells - 6,
      inputCount + totalCells - 5,
      inputCount + totalCells - 4,
      inputCount + totalCells - 3,
      inputCount + totalCells - 2,
      inputCount + totalCells - 1
    };
  }

  /**
   * Hand-crafted seed body. Every cell starts as {@code ADD(zero, zero)};
   * three output cells are then wired to constants.
   */
  static int[] seedConfig(final int[] layerSizes) {
    final int totalCells = totalCells(layerSizes);
    final int[] genes = new int[configSize(layerSizes)];
    final int inputCount = inputCount();
    // The reference constants sit at the end of the input pool, so this is the index of the first
    // constant. The seed refs below use offsets 1 and 7 from it.
    final int constZero = inputCount - CartesianGP.RobotInputs.REFERENCE_CONSTS.length;
    final int opAdd = CartesianGP.CartesianOpsLayer.OPS.ADD.ordinal();
    final int constOne = constZero + 1;
    final int constQuarter = constZero + 7;

    // Every seed cell reads only pool inputs, which are below any cell's bound, so the seed is
    // valid for every layout that passes validation.
    for (int i = 0; i < totalCells; i++) {
      final int off = i * GENES_PER_CELL;
      genes[off] = opAdd;
      genes[off + 1] = constZero;
      genes[off + 2] = constZero;
    }

    {
      // This cell is the target of output pointer 0.
      final int rangeOff = (totalCells - 9) * GENES_PER_CELL;
      genes[rangeOff] = opAdd;
      genes[rangeOff + 1] = constQuarter;
      genes[rangeOff + 2] = constZero;
    }
    {
      // This cell is the target of output pointer 2.
      final int fireOff = (totalCells - 11) * GENES_PER_CELL;
      genes[fireOff] = opAdd;
      genes[fireOff + 1] = constOne;
      genes[fireOff + 2] = constZero;
    }
    {
      // This cell is the target of output pointer 5.
      final int wallOff = (totalCells - 6) * GENES_PER_CELL;
      genes[wallOff] = opAdd;
      genes[wallOff + 1] = constOne;
      genes[wallOff + 2] = constZero;
    }

    return genes;
  }

  static Genome seedGenome(final int[] layerSizes) {
    return new Genome(layerSizes, seedConfig(layerSizes));
  }

  static int[] randomConfig(final int[] layerSizes, final Random rnd) {
    final int[] genes = new int[configSize(layerSizes)];
    int availableInputs = inputCount();
    int offset = 0;
    for (int layerSize : layerSizes) {
      for (int j = 0; j < layerSize; j++) {
        final int maxInput = availableInputs + j;
        genes[offset++] = rnd.nextInt(OPS_COUNT);
        // maxInput is inputCount plus the global cell index, so a cell can read any pool input or
        // any earlier cell, across layers too.
        genes[offset++] = rnd.nextInt(maxInput);
        genes[offset++] = rnd.nextInt(maxInput);
      }
      availableInputs += layerSize;
    }
    return genes;
  }

  static Genome randomGenome(final int[] layerSizes, final Random rnd) {
    return new Genome(layerSizes, randomConfig(layerSizes, rnd));
  }

  /**
   * Returns the genome supplied via the {@value #CONFIG_PROPERTY} system
   * property, or {@code null} if none was set or it could not be decoded.
   * The caller is expected to handle the absence by choosing a source itself.
   */
  static Genome fromSystemProperty() {
    final String encoded = System.getProperty(CONFIG_PROPERTY);
    // A blank property counts as unset.
    if (encoded == null || encoded.trim().isEmpty()) {
      return null;
    }
    try {
      return decode(encoded);
    } catch (final RuntimeException e) {
      System.err.println("WARNING: ignoring invalid " + CONFIG_PROPERTY + ": " + e.getMessage());
      return null;
    }
  }

  /** Encodes a genome as {@code v11:<layer-sizes>:<csv-genes>}. */
  static String encode(final Genome genome) {
    final StringBuilder sb = new StringBuilder(VERSION_PREFIX);
    for (int i = 0; i < genome.layerSizes.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(genome.layerSizes[i]);
    }
    sb.append(':');
    for (int i = 0; i < genome.config.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(genome.config[i]);
    }
    return sb.toString();
  }

  /** Decodes {@code v11:} layer-sized genomes and {@code v11:} CSV-only genomes. */
  static Genome decode(final String encoded) {
    String s = encoded.trim();
    if (!s.startsWith(VERSION_PREFIX)) {
      throw new IllegalArgumentException(
          "genome version must be " + VERSION_PREFIX + "; retrain with the current schema");
    }
    s = s.substring(VERSION_PREFIX.length());
    final int colon = s.indexOf(':');
    final int[] layerSizes;
    final int[] config;
    if (colon >= 0) {
      layerSizes = parseLayerSizes(s.substring(0, colon));
      config = parseGenes(s.substring(colon + 1));
    } else {
      config = parseGenes(s);
      // Without a layer-size section, the gene count must divide into whole cells. All cells then
      // form one layer.
      if (config.length % GENES_PER_CELL != 0) {
        throw new IllegalArgumentException(
            "genome length " + config.length + " is not a multiple of " + GENES_PER_CELL);
      }
      layerSizes = new int[] { config.length / GENES_PER_CELL };
    }
    final Genome genome = new Genome(layerSizes, config);
    // This rejects a gene count that does not match the layer sizes, as well as out-of-range ops
    // or refs.
    if (!isValid(genome)) {
      throw new IllegalArgumentException("gene out of range");
    }
    return genome;
  }

  static int[] parseLayerSizes(final String encoded) {
    // ",", "x" and "X" are interchangeable separators, so this accepts both encode's output and
    // formatLayerSizes' output. An empty part makes parseInt throw.
    final String trimmed = encoded.trim().toLowerCase().replace('x', ',');
    final String[] parts = trimmed.split(",");
    final int[] sizes = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      sizes[i] = Integer.parseInt(parts[i].trim());
    }
    validateLayerSizes(sizes);
    return sizes;
  }

  private static int[] parseGenes(final String encoded) {
    final String trimmed = encoded.trim();
    if (trimmed.isEmpty()) {
      throw new IllegalArgumentException("empty genome");
    }
    // String.split drops trailing empty parts, so a trailing comma is ignored.
    final String[] parts = trimmed.split(",");
    final int[] value = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      value[i] = Integer.parseInt(parts[i].trim());
    }
    return value;
  }

  static boolean isValid(final Genome genome) {
    return genome != null && isValid(genome.layerSizes, genome.config);
  }

  static boolean isValid(final int[] layerSizes, final int[] config) {
    return isValid(layerSizes, config, inputCount());
  }

  private static boolean isValid(final int[] layerSizes, final int[] config, final int inputCount) {
    try {
      validateLayerSizes(layerSizes);
    } catch (final IllegalArgumentException e) {
      return false;
    }
    if (config == null || config.length != configSize(layerSizes)) {
      return false;
    }
    int availableInputs = inputCount;
    int offset = 0;
    for (int layerSize : layerSizes) {
      for (int j = 0; j < layerSize; j++) {
        final int maxInput = availableInputs + j;
        final int op = config[offset];
        final int in1 = config[offset + 1];
        final int in2 = config[offset + 2];
        if (op < 0 || op >= OPS_COUNT) {
          return false;
        }
        if (in1 < 0 || in1 >= maxInput || in2 < 0 || in2 >= maxInput) {
          return false;
        }
        offset += GENES_PER_CELL;
      }
      availableInputs += layerSize;
    }
    return true;
  }

  static Genome mutate(final Genome genome, final Random rnd, final int mutations) {
    return mutate(genome, rnd, mutations, new int[0], 0d);
  }

  /**
   * Mutates between one and {@code mutations} distinct genes. With
   * probability {@code liveBias} each pick is drawn from {@code liveGenes},
   * otherwise from the whole genome. Each mutated gene gets a new value
   * different from its current one.
   */
  static Genome mutate(
      final Genome genome,
      final Random rnd,
      final int mutations,
      final int[] liveGenes,
      final double liveBias) {
    // Any mutations value of zero or less still yields one mutation. The count is capped at the
    // gene count, so count never exceeds genes.length and the scan below always finds an untouched
    // gene.
    final int maxMutations = Math.max(1, Math.min(mutations, genome.config.length));
    final int count = 1 + rnd.nextInt(maxMutations);
    final int[] genes = genome.config.clone();

    final boolean[] touched = new boolean[genes.length];
    final int inputCount = inputCount();
    final int[] live = liveGenes == null ? new int[0] : liveGenes;
    for (int i = 0; i < count; i++) {
      int gene = -1;
      // Up to 32 random draws look for an untouched gene, preferring live genes with probability
      // liveBias. If every draw hits a touched gene, the linear scan below takes the first
      // untouched index instead.
      for (int attempt = 0; attempt < 32; attempt++) {
        final int candidate = live.length > 0 && rnd.nextDouble() < liveBias
            ? live[rnd.nextInt(live.length)]
            : rnd.nextInt(genes.length);
        if (!touched[candidate]) {
          gene = candidate;
          break;
        }
      }
      if (gene < 0) {
        for (int j = 0; j < genes.length; j++) {
          if (!touched[j]) {
            gene = j;
            break;
          }
        }
      }
      touched[gene] = true;

      final int cellIdx = gene / GENES_PER_CELL;
      final int subIdx = gene % GENES_PER_CELL;
      final int maxValue;
      if (subIdx == 0) {
        maxValue = OPS_COUNT;
      } else {
        // This equals isValid's bound, because availableInputs + j there is inputCount plus the
        // cell's index in the flat, layer-major array. Multi-layer genomes therefore need no
        // per-layer lookup here.
        maxValue = inputCount + cellIdx;
      }
      // Draw from N-1 values and skip over the current one.
      final int current = genes[gene];
      // This is uniform over every legal value except the current one. For example, with maxValue
      // 5 and current 2, a draw in 0..3 maps to 0, 1, 3 or 4. It needs maxValue of at least 2.
      int next = rnd.nextInt(maxValue - 1);
      if (next >= current) {
        next++;
      }
      genes[gene] = next;
    }

    return new Genome(genome.layerSizes, genes);
  }

  /**
   * Returns a one-layer genome with {@code newTotalCells} cells. The new cells
   * are prepended as {@code ADD(zero, zero)}; the old cells follow, with cell
   * refs (those at or past {@code inputCount}) shifted by the number of added
   * cells.
   */
  static Genome padTo(final Genome genome, final int newTotalCells) {
    if (genome.layerSizes.length != 1) {
      throw new IllegalArgumentException("padding supports single-layer genomes only");
    }
    final int oldTotal = genome.layerSizes[0];
    // Padding only grows a genome, and an equal size returns a copy.
    if (newTotalCells < oldTotal) {
      throw new IllegalArgumentException("cannot pad " + oldTotal + " cells down to " + newTotalCells);
    }
    if (newTotalCells == oldTotal) {
      return new Genome(genome.layerSizes, genome.config.clone());
    }
    final int addedCells = newTotalCells - oldTotal;
    final int inputCount = inputCount();
    final int constZero = inputCount - CartesianGP.RobotInputs.REFERENCE_CONSTS.length;
    final int opAdd = CartesianGP.CartesianOpsLayer.OPS.ADD.ordinal();
    final int[] paddedLayerSizes = { newTotalCells };
    final int[] paddedConfig = new int[configSize(paddedLayerSizes)];

    // New cells go in front, so the old last eleven cells remain the output-pointer targets. New
    // cells read only a pool input, so they stay valid.
    for (int i = 0; i < addedCells; i++) {
      final int off = i * GENES_PER_CELL;
      paddedConfig[off] = opAdd;
      paddedConfig[off + 1] = constZero;
      paddedConfig[off + 2] = constZero;
    }

    for (int i = 0; i < oldTotal; i++) {
      final int oldOff = i * GENES_PER_CELL;
      final int newOff = (addedCells + i) * GENES_PER_CELL;
      paddedConfig[newOff] = genome.config[oldOff];
      for (int j = 1; j < GENES_PER_CELL; j++) {
        final int ref = genome.config[oldOff + j];
        // Pool inputs keep their index, and cell refs shift with their cell. For example, padding
        // 11 to 14 cells turns ref inputCount + 0 into inputCount + 3.
        paddedConfig[newOff + j] = ref >= inputCount ? ref + addedCells : ref;
      }
    }

    return new Genome(paddedLayerSizes, paddedConfig);
  }

  static int[] liveGeneIndices(final Genome genome) {
    final boolean[] live = liveCells(genome);
    int count = 0;
    for (boolean value : live) {
      if (value) {
        // All three genes of a live cell are counted, including the unread second input of a unary
        // op.
        count += GENES_PER_CELL;
      }
    }
    final int[] indices = new int[count];
    int offset = 0;
    for (int cell = 0; cell < live.length; cell++) {
      if (live[cell]) {
        final int base = cell * GENES_PER_CELL;
        indices[offset++] = base;
        indices[offset++] = base + 1;
        indices[offset++] = base + 2;
      }
    }
    return indices;
  }

  static boolean[] liveCells(final Genome genome) {
    final int totalCells = totalCells(genome.layerSizes);
    final boolean[] live = new boolean[totalCells];
    final int inputCount = inputCount();
    final Deque<Integer> stack = new ArrayDeque<>();
    // This walks backward from the output targets with a stack. A cell is marked before it is
    // pushed, so each cell is expanded once.
    for (int outputPointer : outputPointers(genome.layerSizes)) {
      final int cell = outputPointer - inputCount;
      if (cell >= 0 && cell < totalCells && !live[cell]) {
        live[cell] = true;
        stack.push(cell);
      }
    }
    while (!stack.isEmpty()) {
      final int cell = stack.pop();
      final int base = cell * GENES_PER_CELL;
      visit(live, stack, genome.config[base + 1], inputCount);
      if (usesSecond(genome.config[base])) {
        visit(live, stack, genome.config[base + 2], inputCount);
      }
    }
    return live;
  }

  private static void visit(final boolean[] live, final Deque<Integer> stack, final int ref, final int inputCount) {
    if (ref < inputCount) {
      return;
    }
    final int cell = ref - inputCount;
    if (cell < 0 || cell >= live.length || live[cell]) {
      return;
    }
    live[cell] = true;
    stack.push(cell);
  }

  private static boolean usesSecond(final int opIndex) {
    // floorMod keeps an out-of-range op index from throwing here. SIN, COS and ABS read only the
    // first input, so their second ref does not keep a cell live.
    final CartesianGP.CartesianOpsLayer.OPS op = CartesianGP.CartesianOpsLayer.OPS.values()[Math.floorMod(opIndex, OPS_COUNT)];
    return op != CartesianGP.CartesianOpsLayer.OPS.SIN
        && op != CartesianGP.CartesianOpsLayer.OPS.COS
        && op != CartesianGP.CartesianOpsLayer.OPS.ABS;
  }

  static String formatLayerSizes(final int[] layerSizes) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < layerSizes.length; i++) {
      if (i > 0) {
        sb.append('x');
      }
      sb.append(layerSizes[i]);
    }
    return sb.toString();
  }
}
