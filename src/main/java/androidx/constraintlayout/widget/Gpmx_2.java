/*
 * Supplies fixed numeric data and nothing else: 267 int constants with values from 0 to 108, and
 * 67 int arrays of large values, each array in strictly ascending order. Other code reads the
 * fields directly; there are no methods and no required call order. The int fields are
 * compile-time constants, so the compiler copies their values into every class that reads them,
 * and changing one means recompiling those readers. The arrays are built once, when this class is
 * initialized. Several runs of constants count up from 0 through exactly as many values as a
 * nearby array has entries, so they stay inside that array's bounds when used as positions.
 */
package androidx.constraintlayout.widget;

/**
 * Being abstract, with no abstract members and no declared constructor, the class cannot be
 * created with new. Every member is static, so nothing depends on an instance, and the implicit
 * constructor would only matter to a subclass.
 */
public abstract class Gpmx_2 {

  /**
   * Constants are sorted by name in character-code order, with capitals before lower case and
   * digits before letters, not by value, so neighbouring lines rarely hold neighbouring numbers. A
   * through Z run from 11 to 37, with 17 skipped between F and G. The same value often appears
   * under several names: D and A752 both hold 14, and since ints carry no identity, nothing tells
   * such names apart at run time.
   */
  public static final int A = 11;
  public static final int A0 = 64;
  /**
   * A1 through Z1 continue the count that y1 and z1 start at 0 and 1, and reach 29. L1 is 13 and
   * M1 is 16, so 14 and 15 are left out of this run.
   */
  public static final int A1 = 2;
  public static final int A2 = 62;
  /**
   * Constants with four-character names, A752 among them, hold no value twice among themselves.
   * Their values run 0 to 8, 13 to 33 and 52 to 93, so 9 to 12 and 34 to 51 have no four-character
   * name.
   */
  public static final int A752 = 14;
  public static final int APmn = 87;
  public static final int B = 12;
  public static final int B0 = 65;
  public static final int B1 = 3;
  public static final int BXvs = 56;
  public static final int C = 13;
  public static final int C0 = 66;
  public static final int C1 = 4;
  /**
   * C3 through G3 count 0 to 4. These five values match the five entries of B3 further down, so
   * each one is a valid position there.
   */
  public static final int C3 = 0;
  public static final int D = 14;
  public static final int D0 = 67;
  public static final int D1 = 5;
  public static final int D3 = 1;
  public static final int D9Iw = 8;
  public static final int DUo0 = 4;
  public static final int Diad = 27;
  public static final int E = 15;
  public static final int E0 = 68;
  public static final int E1 = 6;
  public static final int E3 = 2;
  public static final int E8Sa = 70;
  public static final int EGj9 = 58;
  public static final int Es8a = 25;
  public static final int F = 16;
  public static final int F0 = 69;
  public static final int F1 = 7;
  public static final int F3 = 3;
  public static final int FNZS = 82;
  public static final int G = 18;
  public static final int G0 = 70;
  public static final int G1 = 8;
  public static final int G3 = 4;
  public static final int H = 19;
  public static final int H0 = 71;
  public static final int H1 = 9;
  public static final int HuWK = 66;
  public static final int I = 20;
  public static final int I0 = 72;
  public static final int I1 = 10;
  public static final int IRUv = 92;
  public static final int Ij8y = 57;
  public static final int J = 21;
  public static final int J0 = 73;
  public static final int J1 = 11;
  /**
   * J2 through O2 count 0 to 5, one value for each of the six entries of I2.
   */
  public static final int J2 = 0;
  public static final int JFTr = 77;
  public static final int K = 22;
  public static final int K0 = 74;
  public static final int K1 = 12;
  public static final int K2 = 1;
  public static final int KXY1 = 75;
  public static final int L = 23;
  public static final int L0 = 75;
  public static final int L1 = 13;
  public static final int L1Vy = 83;
  public static final int L2 = 2;
  public static final int LlLc = 13;
  public static final int M = 24;
  public static final int M0 = 76;
  public static final int M1 = 16;
  public static final int M2 = 3;
  public static final int Mjvl = 26;
  public static final int N = 25;
  public static final int N0 = 77;
  public static final int N1 = 17;
  public static final int N2 = 4;
  public static final int O = 26;
  public static final int O0 = 78;
  public static final int O1 = 18;
  public static final int O2 = 5;
  public static final int P = 27;
  public static final int P0 = 79;
  public static final int P1 = 19;
  public static final int PR5U = 73;
  public static final int Q = 28;
  public static final int Q0 = 80;
  public static final int Q1 = 20;
  public static final int QNgX = 62;
  public static final int R = 29;
  public static final int R0 = 81;
  public static final int R1 = 21;
  public static final int S = 30;
  public static final int S0 = 82;
  public static final int S1 = 22;
  public static final int T = 31;
  public static final int T0 = 83;
  public static final int T1 = 23;
  public static final int U = 32;
  public static final int U0 = 84;
  public static final int U1 = 24;
  public static final int UBxd = 22;
  public static final int UntY = 5;
  public static final int V = 33;
  public static final int V0 = 85;
  public static final int V1 = 25;
  public static final int V1W0 = 21;
  public static final int Vnz1 = 67;
  public static final int W = 34;
  public static final int W0 = 86;
  public static final int W1 = 26;
  public static final int WgHc = 29;
  public static final int X = 35;
  public static final int X0 = 87;
  public static final int X1 = 27;
  public static final int Xq4N = 91;
  public static final int Y = 36;
  public static final int Y0 = 88;
  public static final int Y1 = 28;
  /**
   * Y2 and Z2 (0 and 1) and a3 and b3 (3 and 4) all lie below 5, the length of X2. None of these
   * four holds 2.
   */
  public static final int Y2 = 0;
  public static final int YCOU = 33;
  public static final int YV9s = 55;
  public static final int Z = 37;
  public static final int Z0 = 89;
  public static final int Z1 = 29;
  public static final int Z2 = 1;
  /**
   * a through n count from 94 to 108, skipping 105 between k and l. 108 is both the largest
   * constant in the class and the last position of the 109-entry Sa6E.
   */
  public static final int a = 94;
  public static final int a0 = 38;
  /**
   * a2 through r2 run from 33 to 50, then s2 through z2 run from 54 to 61, and A2 continues at 62.
   * This run leaves out 51 to 53, as well as 30 to 32 between Z1 and a2.
   */
  public static final int a2 = 33;
  public static final int a3 = 3;
  public static final int aZwf = 74;
  public static final int afuT = 19;
  public static final int b = 95;
  public static final int b0 = 39;
  public static final int b2 = 34;
  public static final int b3 = 4;
  public static final int b7ih = 28;
  public static final int b9vQ = 90;
  public static final int bG4W = 85;
  public static final int c = 96;
  public static final int c0 = 40;
  public static final int c2 = 35;
  public static final int cLTu = 0;
  public static final int d = 97;
  public static final int d0 = 41;
  /**
   * d1 through l1 hold 0 to 8: nine values for the nine entries of c1.
   */
  public static final int d1 = 0;
  public static final int d2 = 36;
  public static final int dEux = 61;
  public static final int e = 98;
  public static final int e0 = 42;
  public static final int e1 = 1;
  public static final int e2 = 37;
  public static final int eDQh = 88;
  public static final int eGd2 = 31;
  public static final int f = 99;
  public static final int f0 = 43;
  public static final int f1 = 2;
  public static final int f2 = 38;
  public static final int fLAn = 52;
  public static final int g = 100;
  public static final int g0 = 44;
  public static final int g1 = 3;
  public static final int g2 = 39;
  /**
   * g3 and h3 hold 0 and 1, the only two positions of the two-element f3.
   */
  public static final int g3 = 0;
  public static final int g8fc = 1;
  public static final int h = 101;
  public static final int h0 = 45;
  public static final int h1 = 4;
  public static final int h2 = 40;
  public static final int h3 = 1;
  public static final int hyNW = 76;
  public static final int hylZ = 81;
  public static final int i = 102;
  public static final int i0 = 46;
  public static final int i1 = 5;
  public static final int i2 = 41;
  public static final int iUli = 18;
  public static final int isp1 = 7;
  public static final int j = 103;
  public static final int j0 = 47;
  public static final int j1 = 6;
  public static final int j2 = 42;
  public static final int jS6L = 54;
  public static final int k = 104;
  public static final int k0 = 48;
  public static final int k1 = 7;
  public static final int k2 = 43;
  public static final int l = 106;
  public static final int l0 = 49;
  public static final int l1 = 8;
  public static final int l2 = 44;
  public static final int leNj = 68;
  public static final int m = 107;
  public static final int m0 = 50;
  public static final int m2 = 45;
  public static final int mH7S = 72;
  public static final int mWsT = 53;
  public static final int mjFz = 71;
  public static final int n = 108;
  public static final int n0 = 51;
  public static final int n12t = 84;
  public static final int n2 = 46;
  public static final int n9vA = 78;
  public static final int nkMm = 65;
  public static final int o0 = 52;
  public static final int o2 = 47;
  public static final int oDL8 = 30;
  public static final int oG9O = 17;
  public static final int omCR = 60;
  /**
   * p through z open the longest run at 0. A through Z, a0 through z0 and A0 through Z0 carry it
   * on to 89, with only 17 missing. The array o has 90 entries, so every value in this run is a
   * valid position in it.
   */
  public static final int p = 0;
  public static final int p0 = 53;
  public static final int p2 = 48;
  /**
   * p3 through z3 hold 0 to 10, the eleven positions of o3.
   */
  public static final int p3 = 0;
  public static final int pb1Z = 2;
  public static final int piW5 = 20;
  public static final int q = 1;
  public static final int q0 = 54;
  public static final int q2 = 49;
  public static final int q3 = 1;
  public static final int r = 2;
  public static final int r0 = 55;
  public static final int r2 = 50;
  public static final int r3 = 2;
  public static final int roPE = 23;
  public static final int s = 3;
  public static final int s0 = 56;
  public static final int s2 = 54;
  public static final int s3 = 3;
  public static final int sriL = 16;
  public static final int t = 4;
  public static final int t0 = 57;
  public static final int t2 = 55;
  public static final int t3 = 4;
  public static final int tWD4 = 24;
  public static final int u = 5;
  public static final int u0 = 58;
  public static final int u2 = 56;
  public static final int u3 = 5;
  public static final int uDkx = 59;
  public static final int v = 6;
  public static final int v0 = 59;
  public static final int v2 = 57;
  public static final int v3 = 6;
  public static final int vA36 = 15;
  public static final int vJz4 = 69;
  public static final int vZ5m = 79;
  public static final int vtvL = 3;
  public static final int w = 7;
  public static final int w0 = 60;
  public static final int w2 = 58;
  public static final int w3 = 7;
  public static final int x = 8;
  public static final int x0 = 61;
  public static final int x2 = 59;
  public static final int x3 = 8;
  public static final int xXul = 32;
  public static final int y = 9;
  public static final int y0 = 62;
  public static final int y1 = 0;
  public static final int y2 = 60;
  public static final int y3 = 9;
  public static final int y9TD = 89;
  public static final int yB3I = 93;
  public static final int ytu9 = 6;
  public static final int yxoR = 63;
  public static final int z = 10;
  public static final int z0 = 63;
  public static final int z1 = 1;
  public static final int z2 = 61;
  public static final int z3 = 10;
  public static final int zCEC = 64;
  public static final int zUCs = 86;
  public static final int zdy2 = 80;
  /**
   * Unlike the ints, array fields are not compile-time constants: each is created in the static
   * initializer, so the first read of any of them initializes this class, which reading an int
   * constant alone does not. In every array, values near 16.8 million come before those near 2.13
   * billion when both kinds appear.
   */
  public static final int[] eqUS = { 2130968648, 2130968655, 2130968656, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968902, 2130968920, 2130968921, 2130968955, 2130969075, 2130969083, 2130969089, 2130969090, 2130969094, 2130969107, 2130969129, 2130969256, 2130969376, 2130969422, 2130969429, 2130969430, 2130969537, 2130969541, 2130969657, 2130969671 };
  /**
   * IbT4 holds a single value, the same one that opens C2.
   */
  public static final int[] IbT4 = { 16842931 };
  public static final int[] UF5Y = { 16843071 };
  public static final int[] yodG = { 2130968648, 2130968655, 2130968778, 2130969075, 2130969541, 2130969671 };
  public static final int[] DrkI = { 2130968982, 2130969113 };
  public static final int[] XfNQ = { 16842994, 2130968709, 2130968712, 2130969245, 2130969246, 2130969372, 2130969486, 2130969494 };
  /**
   * ngJs and i3 hold the same six values in the same order, but each initializer creates its own
   * array object. A write to an element of one therefore leaves the other unchanged, and the two
   * are never equal by reference.
   */
  public static final int[] ngJs = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  /**
   * Gpmx ends with the value that JZCO starts with and that j3 holds alone.
   */
  public static final int[] Gpmx = { 16842960, 16843161 };
  public static final int[] JZCO = { 16843161, 16843849, 16843850, 16843851 };
  public static final int[] ohtQ = { 16843033, 2130969507, 2130969654, 2130969655 };
  public static final int[] Ghnm = { 16843074, 2130969650, 2130969651, 2130969652 };
  public static final int[] kFBs = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
  public static final int[] TOAQ = { 16842804, 2130968642, 2130968643, 2130968644, 2130968645, 2130968646, 2130968936, 2130968937, 2130968938, 2130968939, 2130968941, 2130968942, 2130968943, 2130968944, 2130968959, 2130969015, 2130969053, 2130969062, 2130969156, 2130969238, 2130969583, 2130969632 };
  /**
   * At 127 entries, lVrf is the longest array here, with positions 0 to 126. Since no int constant
   * exceeds 108, positions 109 to 126 are not reached through any constant in this class.
   */
  public static final int[] lVrf = { 16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968615, 2130968620, 2130968621, 2130968622, 2130968623, 2130968640, 2130968682, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968714, 2130968715, 2130968731, 2130968742, 2130968791, 2130968792, 2130968793, 2130968795, 2130968796, 2130968797, 2130968798, 2130968817, 2130968819, 2130968830, 2130968857, 2130968917, 2130968918, 2130968919, 2130968926, 2130968931, 2130968948, 2130968949, 2130968952, 2130968953, 2130968954, 2130969089, 2130969105, 2130969241, 2130969242, 2130969243, 2130969244, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969400, 2130969401, 2130969402, 2130969421, 2130969423, 2130969434, 2130969436, 2130969437, 2130969438, 2130969457, 2130969458, 2130969459, 2130969460, 2130969504, 2130969505, 2130969548, 2130969606, 2130969608, 2130969609, 2130969610, 2130969612, 2130969613, 2130969614, 2130969615, 2130969621, 2130969622, 2130969674, 2130969675, 2130969677, 2130969678, 2130969712, 2130969721, 2130969722, 2130969723, 2130969724, 2130969725, 2130969726, 2130969727, 2130969728, 2130969729, 2130969730 };
  /**
   * gQQL, W2, k3, IbT4, UF5Y and j3 each hold one value, so index 0 is their only valid position
   * and any other index throws ArrayIndexOutOfBoundsException.
   */
  public static final int[] gQQL = { 2130968626 };
  public static final int[] mUrf = { 16843173, 16843551, 16844359, 2130968627, 2130969152 };
  public static final int[] oVLd = { 16843015, 2130968706, 2130968716, 2130968717 };
  /**
   * Sa6E holds 109 entries, positions 0 to 108. a through n (94 to 108) and every four-character
   * constant (0 to 93) fall inside that range, though fitting a range does not by itself tie a
   * constant to this array.
   */
  public static final int[] Sa6E = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968632, 2130968666, 2130968667, 2130968668, 2130968727, 2130968838, 2130968935, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969211, 2130969212, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969366, 2130969367, 2130969408, 2130969415, 2130969698, 2130969700, 2130969713 };
  /**
   * With 90 entries, o accepts positions 0 to 89, the exact span of the run that begins at p and
   * ends at Z0.
   */
  public static final int[] o = { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968666, 2130968667, 2130968668, 2130968727, 2130968835, 2130968838, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969159, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969211, 2130969212, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969228 };
  public static final int[] a1 = { 2130968840, 2130969419 };
  /**
   * b1 shares most values with Sa6E but differs in three ways. It inserts two values after its
   * thirteenth entry, it adds 2130968916 before 2130968935, and it drops Sa6E's final value. The
   * same value therefore sits at different positions in the two arrays: index 13 holds 16843551 in
   * Sa6E but 16843189 in b1, so positions taken from one do not carry over to the other.
   */
  public static final int[] b1 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968632, 2130968666, 2130968667, 2130968668, 2130968727, 2130968838, 2130968916, 2130968935, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969211, 2130969212, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969366, 2130969367, 2130969408, 2130969415, 2130969698, 2130969700 };
  public static final int[] c1 = { 2130968639, 2130968896, 2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130968903, 2130968904 };
  public static final int[] m1 = { 2130968637, 2130968638, 2130968665, 2130968790, 2130968940, 2130969069, 2130969503, 2130969635 };
  public static final int[] n1 = { 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060 };
  public static final int[] o1 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969052, 2130969061, 2130969062, 2130969063, 2130969705 };
  public static final int[] p1 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
  public static final int[] q1 = { 16843173, 16844052 };
  public static final int[] r1 = { 2130968629, 2130968700, 2130968856, 2130968893, 2130969391, 2130969447, 2130969448, 2130969449, 2130969715 };
  public static final int[] s1 = { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968895, 2130969067, 2130969366, 2130969368, 2130969698, 2130969700 };
  public static final int[] t1 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968895, 2130969067, 2130969366, 2130969368, 2130969698, 2130969700, 2130969717, 2130969718, 2130969719, 2130969720 };
  public static final int[] u1 = { 2130968895, 2130968935, 2130969067, 2130969149, 2130969368, 2130969408, 2130969410, 2130969411, 2130969412, 2130969413, 2130969497, 2130969698 };
  /**
   * v1 matches t1 in its first sixteen entries and differs only in the last four, where v1 runs
   * from 2130969716 and t1 from 2130969717. Both have twenty entries, so a mix-up between them
   * would pass any length check yet read different values.
   */
  public static final int[] v1 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968895, 2130969067, 2130969366, 2130969368, 2130969698, 2130969700, 2130969716, 2130969717, 2130969718, 2130969719 };
  public static final int[] w1 = { 2130969067, 2130969368, 2130969369, 2130969370, 2130969384, 2130969386, 2130969387, 2130969702, 2130969703, 2130969704 };
  public static final int[] x1 = { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968666, 2130968667, 2130968668, 2130968727, 2130968838, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969211, 2130969212, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969313, 2130969318, 2130969323, 2130969327 };
  public static final int[] B2 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968921, 2130968929, 2130969319, 2130969482 };
  public static final int[] C2 = { 16842931, 16842996, 16842997, 16843137 };
  public static final int[] D2 = { 16843436, 16843437 };
  public static final int[] E2 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
  public static final int[] F2 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968628, 2130968841, 2130969100, 2130969101, 2130969383, 2130969477, 2130969680 };
  public static final int[] G2 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969427, 2130969531 };
  public static final int[] H2 = { 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333 };
  public static final int[] I2 = { 2130968632, 2130968935, 2130969365, 2130969367, 2130969408, 2130969698 };
  public static final int[] P2 = { 2130969385, 2130969388 };
  public static final int[] Q2 = { 2130968635, 2130968894, 2130969159, 2130969334, 2130969366, 2130969484 };
  public static final int[] R2 = { 2130968909, 2130969160 };
  public static final int[] S2 = { 2130969580, 2130969581, 2130969582 };
  public static final int[] T2 = { 2130968766, 2130969579 };
  public static final int[] U2 = { 2130968932, 2130968933, 2130968934, 2130969237, 2130969309, 2130969317, 2130969371, 2130969379, 2130969389, 2130969682, 2130969683, 2130969684 };
  public static final int[] V2 = { 16843126, 16843465, 2130969390 };
  public static final int[] W2 = { 2130969517 };
  public static final int[] X2 = { 16842972, 16843551, 2130969199, 2130969366, 2130969713 };
  public static final int[] c3 = { 2130969392, 2130969398 };
  public static final int[] d3 = { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968630, 2130968631, 2130968641, 2130968771, 2130968833, 2130968911, 2130969071, 2130969074, 2130969082, 2130969102, 2130969158, 2130969431, 2130969432, 2130969454, 2130969455, 2130969456, 2130969536, 2130969545, 2130969707, 2130969714 };
  public static final int[] e3 = { 16842930, 16843126, 16843131, 16843362, 2130969422 };
  public static final int[] f3 = { 16842960, 2130968839 };
  public static final int[] i3 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  public static final int[] j3 = { 16843161 };
  public static final int[] k3 = { 2130968913 };
  public static final int[] l3 = { 16843044, 16843045, 16843074, 2130969485, 2130969506, 2130969546, 2130969547, 2130969549, 2130969644, 2130969645, 2130969646, 2130969685, 2130969695, 2130969696 };
  public static final int[] m3 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969053, 2130969062, 2130969583, 2130969632 };
  public static final int[] n3 = { 16842927, 16843072, 2130968707, 2130968779, 2130968780, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130969256, 2130969258, 2130969311, 2130969320, 2130969373, 2130969374, 2130969422, 2130969537, 2130969539, 2130969540, 2130969657, 2130969661, 2130969662, 2130969663, 2130969664, 2130969665, 2130969666, 2130969668, 2130969669 };
  /**
   * o3 equals the second through twelfth entries of s1, so position k in o3 holds what s1 has at
   * k+1. For example, o3[0] and s1[1] are both 16843552.
   */
  public static final int[] o3 = { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840 };
  public static final int[] A3 = { 16842960, 2130968647, 2130968836, 2130968837, 2130968950, 2130969160, 2130969363, 2130969408, 2130969509, 2130969697, 2130969699 };
  /**
   * B3 opens with the value that fills the second slot of f3, so the same number sits at position
   * 0 in one array and position 1 in the other.
   */
  public static final int[] B3 = { 2130968839, 2130969440, 2130969441, 2130969442, 2130969443 };
  public static final int[] H3 = { 16842752, 16842970, 2130969394, 2130969397, 2130969634 };
  public static final int[] I3 = { 16842964, 2130968657, 2130968658 };
  /**
   * J3 opens with the value that also begins A3, f3 and Gpmx. A shared first value does not make
   * these arrays interchangeable, because their lengths and later entries differ.
   */
  public static final int[] J3 = { 16842960, 16842994, 16842995 };
}
