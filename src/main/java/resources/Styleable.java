/*
 * Groups two kinds of constants: 220 int fields holding small non-negative numbers from 0 to 126,
 * and 34 int arrays of large positive numbers, two of which are empty. The int fields are
 * compile-time constants that javac copies into callers. The arrays are built once, by the static
 * initializer, when the class is first initialized. Nothing in this class ties a number field to a
 * particular array, so any such pairing is made by the code that reads them.
 */
package resources;

/**
 * Reading a valueNNN field is a constant read and does not initialize this class. The first read
 * of any arrayNN field runs the static initializer, which allocates all 34 arrays at once.
 */
public abstract class Styleable {
	/**
	 * Unlike the AttrIds and ViewIds constants, these numbers repeat; 0 alone is held by value001,
	 * value004, value007 and many more. Two fields with the same number can't both be case labels
	 * in one switch, because the compiler rejects duplicate labels.
	 */
	public static final int value001 = 0;
	public static final int value002 = 26;
	public static final int value003 = 17;
	public static final int value004 = 0;
	public static final int value005 = 13;
	public static final int value006 = 25;
	public static final int value007 = 0;
	public static final int value008 = 1;
	public static final int value009 = 18;
	/**
	 * value010 is one of twelve fields above 29: value010, value024, value032, value100, value105,
	 * value109, value110, value114, value139, value146, value155 and value207. Apart from
	 * value109, they cover each number from 116 to 126 exactly once.
	 */
	public static final int value010 = 122;
	public static final int value011 = 2;
	public static final int value012 = 0;
	public static final int value013 = 19;
	public static final int value014 = 0;
	public static final int value015 = 26;
	public static final int value016 = 3;
	public static final int value017 = 1;
	public static final int value018 = 20;
	public static final int value019 = 0;
	public static final int value020 = 5;
	public static final int value021 = 4;
	public static final int value022 = 2;
	public static final int value023 = 21;
	public static final int value024 = 117;
	public static final int value025 = 5;
	public static final int value026 = 3;
	public static final int value027 = 22;
	public static final int value028 = 6;
	public static final int value029 = 4;
	public static final int value030 = 23;
	public static final int value031 = 1;
	public static final int value032 = 123;
	public static final int value033 = 7;
	public static final int value034 = 24;
	public static final int value035 = 19;
	public static final int value036 = 8;
	public static final int value037 = 0;
	public static final int value038 = 25;
	public static final int value039 = 3;
	public static final int value040 = 2;
	public static final int value041 = 8;
	public static final int value042 = 9;
	public static final int value043 = 1;
	public static final int value044 = 26;
	public static final int value045 = 10;
	public static final int value046 = 2;
	public static final int value047 = 27;
	public static final int value048 = 11;
	public static final int value049 = 3;
	public static final int value050 = 28;
	public static final int value051 = 17;
	public static final int value052 = 12;
	public static final int value053 = 4;
	public static final int value054 = 29;
	public static final int value055 = 27;
	public static final int value056 = 0;
	public static final int value057 = 13;
	public static final int value058 = 5;
	public static final int value059 = 14;
	public static final int value060 = 6;
	public static final int value061 = 0;
	public static final int value062 = 0;
	public static final int value063 = 4;
	public static final int value064 = 6;
	public static final int value065 = 15;
	public static final int value066 = 7;
	public static final int value067 = 4;
	public static final int value068 = 16;
	public static final int value069 = 8;
	public static final int value070 = 17;
	public static final int value071 = 9;
	public static final int value072 = 0;
	public static final int value073 = 18;
	public static final int value074 = 10;
	public static final int value075 = 1;
	public static final int value076 = 19;
	public static final int value077 = 11;
	public static final int value078 = 2;
	public static final int value079 = 20;
	public static final int value080 = 12;
	public static final int value081 = 21;
	public static final int value082 = 13;
	public static final int value083 = 0;
	public static final int value084 = 7;
	public static final int value085 = 22;
	public static final int value086 = 1;
	public static final int value087 = 6;
	public static final int value088 = 0;
	public static final int value089 = 2;
	public static final int value090 = 1;
	public static final int value091 = 1;
	public static final int value092 = 1;
	public static final int value093 = 5;
	public static final int value094 = 2;
	public static final int value095 = 15;
	public static final int value096 = 2;
	public static final int value097 = 1;
	public static final int value098 = 7;
	public static final int value099 = 3;
	public static final int value100 = 124;
	public static final int value101 = 3;
	public static final int value102 = 2;
	public static final int value103 = 12;
	public static final int value104 = 2;
	public static final int value105 = 119;
	public static final int value106 = 0;
	public static final int value107 = 6;
	public static final int value108 = 7;
	/**
	 * value109, at 86, is the only field with a number between 30 and 115.
	 */
	public static final int value109 = 86;
	public static final int value110 = 118;
	public static final int value111 = 2;
	public static final int value112 = 8;
	public static final int value113 = 4;
	public static final int value114 = 125;
	public static final int value115 = 3;
	public static final int value116 = 5;
	public static final int value117 = 1;
	public static final int value118 = 28;
	public static final int value119 = 0;
	public static final int value120 = 10;
	public static final int value121 = 2;
	public static final int value122 = 11;
	public static final int value123 = 4;
	public static final int value124 = 0;
	public static final int value125 = 7;
	public static final int value126 = 1;
	public static final int value127 = 3;
	public static final int value128 = 3;
	public static final int value129 = 2;
	public static final int value130 = 1;
	public static final int value131 = 10;
	public static final int value132 = 18;
	public static final int value133 = 5;
	public static final int value134 = 0;
	public static final int value135 = 12;
	public static final int value136 = 4;
	public static final int value137 = 14;
	public static final int value138 = 0;
	public static final int value139 = 116;
	public static final int value140 = 1;
	public static final int value141 = 13;
	public static final int value142 = 2;
	public static final int value143 = 0;
	public static final int value144 = 14;
	public static final int value145 = 3;
	public static final int value146 = 121;
	public static final int value147 = 20;
	public static final int value148 = 3;
	public static final int value149 = 3;
	public static final int value150 = 1;
	public static final int value151 = 15;
	public static final int value152 = 5;
	public static final int value153 = 22;
	public static final int value154 = 0;
	public static final int value155 = 120;
	public static final int value156 = 2;
	public static final int value157 = 9;
	public static final int value158 = 1;
	public static final int value159 = 4;
	public static final int value160 = 3;
	public static final int value161 = 4;
	public static final int value162 = 5;
	public static final int value163 = 1;
	public static final int value164 = 0;
	public static final int value165 = 12;
	public static final int value166 = 6;
	public static final int value167 = 2;
	public static final int value168 = 2;
	public static final int value169 = 7;
	public static final int value170 = 5;
	public static final int value171 = 3;
	public static final int value172 = 1;
	public static final int value173 = 8;
	public static final int value174 = 6;
	public static final int value175 = 4;
	public static final int value176 = 10;
	public static final int value177 = 5;
	public static final int value178 = 3;
	public static final int value179 = 5;
	public static final int value180 = 2;
	public static final int value181 = 13;
	public static final int value182 = 15;
	public static final int value183 = 11;
	public static final int value184 = 6;
	public static final int value185 = 0;
	public static final int value186 = 10;
	public static final int value187 = 0;
	public static final int value188 = 12;
	public static final int value189 = 7;
	public static final int value190 = 1;
	public static final int value191 = 13;
	public static final int value192 = 8;
	public static final int value193 = 16;
	public static final int value194 = 9;
	public static final int value195 = 14;
	public static final int value196 = 0;
	public static final int value197 = 17;
	public static final int value198 = 10;
	public static final int value199 = 1;
	public static final int value200 = 18;
	public static final int value201 = 11;
	public static final int value202 = 9;
	public static final int value203 = 11;
	public static final int value204 = 2;
	public static final int value205 = 19;
	public static final int value206 = 12;
	/**
	 * value207 holds 126, the largest number in the class. That equals the last position of
	 * array13, which has 127 entries.
	 */
	public static final int value207 = 126;
	public static final int value208 = 3;
	public static final int value209 = 20;
	public static final int value210 = 13;
	public static final int value211 = 2;
	public static final int value212 = 4;
	public static final int value213 = 21;
	public static final int value214 = 14;
	public static final int value215 = 5;
	public static final int value216 = 23;
	public static final int value217 = 15;
	public static final int value218 = 1;
	public static final int value219 = 24;
	public static final int value220 = 16;
	/**
	 * Every non-empty array below lists its entries in strictly ascending order with no repeats,
	 * so entries under 2130000000 always come first. A new entry has to go in its sorted slot to
	 * keep that order, and inserting it shifts the position of every later entry by one. array01
	 * itself has 29 entries.
	 */
	public static final int[] array01 = new int[]{2130968648, 2130968655, 2130968656, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968930, 2130968948, 2130968949, 2130968983, 2130969105, 2130969113, 2130969119, 2130969120, 2130969124, 2130969137, 2130969160, 2130969287, 2130969408, 2130969455, 2130969462, 2130969463, 2130969570, 2130969574, 2130969692, 2130969706};
	/**
	 * array02 and array03 each hold one entry, so position 0 is the only readable index. array02's
	 * value, 16842931, is also the first entry of array19.
	 */
	public static final int[] array02 = new int[]{16842931};
	public static final int[] array03 = new int[]{16843071};
	/**
	 * array04 has length 0, so any indexed read throws ArrayIndexOutOfBoundsException and a loop
	 * over it runs zero times.
	 */
	public static final int[] array04 = new int[]{};
	/**
	 * Every entry of array05 except 2130968787 also appears in array01, but usually at a different
	 * position.
	 */
	public static final int[] array05 = new int[]{2130968648, 2130968655, 2130968787, 2130969105, 2130969574, 2130969706};
	public static final int[] array06 = new int[]{2130969010, 2130969143};
	public static final int[] array07 = new int[]{16842994, 2130968718, 2130968721, 2130969276, 2130969277, 2130969404, 2130969519, 2130969527};
	/**
	 * array08 is empty like array04 but is a separate object, so the two compare unequal with ==
	 * while Arrays.equals treats them as equal.
	 */
	public static final int[] array08 = new int[]{};
	public static final int[] array09 = new int[]{16843033, 2130969540, 2130969689, 2130969690};
	public static final int[] array10 = new int[]{16843074, 2130969683, 2130969684, 2130969685};
	public static final int[] array11 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
	/**
	 * array11, array12 and array27 all begin with 16842804, so that value sits at position 0 in
	 * each. array12 has 22 entries.
	 */
	public static final int[] array12 = new int[]{16842804, 2130968642, 2130968643, 2130968644, 2130968645, 2130968646, 2130968964, 2130968965, 2130968966, 2130968967, 2130968969, 2130968970, 2130968971, 2130968972, 2130968987, 2130969043, 2130969081, 2130969090, 2130969187, 2130969269, 2130969616, 2130969665};
	/**
	 * array13 holds 127 entries at positions 0 to 126: two entries below 2130000000, then 125
	 * above it. It is the only array with more than 30 entries, and all 39 AttrIds values are
	 * among its entries.
	 */
	public static final int[] array13 = new int[]{16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968615, 2130968620, 2130968621, 2130968622, 2130968623, 2130968640, 2130968691, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968723, 2130968724, 2130968740, 2130968751, 2130968800, 2130968801, 2130968802, 2130968804, 2130968805, 2130968806, 2130968807, 2130968832, 2130968834, 2130968856, 2130968885, 2130968945, 2130968946, 2130968947, 2130968954, 2130968959, 2130968976, 2130968977, 2130968980, 2130968981, 2130968982, 2130969119, 2130969135, 2130969272, 2130969273, 2130969274, 2130969275, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969433, 2130969434, 2130969435, 2130969454, 2130969456, 2130969467, 2130969469, 2130969470, 2130969471, 2130969490, 2130969491, 2130969492, 2130969493, 2130969537, 2130969538, 2130969581, 2130969639, 2130969641, 2130969642, 2130969643, 2130969645, 2130969646, 2130969647, 2130969648, 2130969654, 2130969655, 2130969709, 2130969710, 2130969712, 2130969713, 2130969747, 2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762, 2130969763, 2130969764, 2130969765};
	public static final int[] array14 = new int[]{2130968626};
	public static final int[] array15 = new int[]{16843016, 2130968737, 2130968738, 2130968739};
	public static final int[] array16 = new int[]{16843015, 2130968715, 2130968725, 2130968726};
	public static final int[] array17 = new int[]{2130968637, 2130968638, 2130968674, 2130968799, 2130968968, 2130969098, 2130969536, 2130969668};
	public static final int[] array18 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968949, 2130968957, 2130969351, 2130969515};
	public static final int[] array19 = new int[]{16842931, 16842996, 16842997, 16843137};
	public static final int[] array20 = new int[]{16843436, 16843437};
	public static final int[] array21 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
	public static final int[] array22 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968628, 2130968869, 2130969130, 2130969131, 2130969415, 2130969510, 2130969715};
	public static final int[] array23 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969460, 2130969564};
	public static final int[] array24 = new int[]{16843126, 16843465, 2130969423};
	public static final int[] array25 = new int[]{2130969550};
	public static final int[] array26 = new int[]{2130969425, 2130969431};
	public static final int[] array27 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968630, 2130968631, 2130968641, 2130968780, 2130968861, 2130968939, 2130969101, 2130969104, 2130969112, 2130969132, 2130969189, 2130969464, 2130969465, 2130969487, 2130969488, 2130969489, 2130969569, 2130969578, 2130969742, 2130969749};
	/**
	 * array28's only entry above 2130000000, 2130969455, also appears in array01 and array31.
	 */
	public static final int[] array28 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969455};
	public static final int[] array29 = new int[]{16843044, 16843045, 16843074, 2130969518, 2130969539, 2130969579, 2130969580, 2130969582, 2130969677, 2130969678, 2130969679, 2130969720, 2130969730, 2130969731};
	/**
	 * array30 has 16 entries, and its last four also appear in array12. Those four sit at
	 * positions 12 to 15 here but at 16, 17, 20 and 21 in array12, so the same value has a
	 * different position in each array.
	 */
	public static final int[] array30 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969081, 2130969090, 2130969616, 2130969665};
	/**
	 * array31 has 30 entries (positions 0 to 29), making it the second largest after array13. It
	 * shares the run 2130968870 to 2130968875 with array01.
	 */
	public static final int[] array31 = new int[]{16842927, 16843072, 2130968716, 2130968788, 2130968789, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130969287, 2130969289, 2130969343, 2130969352, 2130969405, 2130969406, 2130969455, 2130969570, 2130969572, 2130969573, 2130969692, 2130969696, 2130969697, 2130969698, 2130969699, 2130969700, 2130969701, 2130969703, 2130969704};
	public static final int[] array32 = new int[]{16842752, 16842970, 2130969427, 2130969430, 2130969667};
	public static final int[] array33 = new int[]{16842964, 2130968657, 2130968658};
	/**
	 * array34 holds only entries below 2130000000. Its first, 16842960, also appears in array21
	 * and array22, and its second, 16842994, is the first entry of array07.
	 */
	public static final int[] array34 = new int[]{16842960, 16842994, 16842995};
}
