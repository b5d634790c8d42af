/*
 * Declares a table of integers and nothing else: 387 named int fields with small hexadecimal
 * values, then 142 named int arrays holding larger hexadecimal values. No method here reads,
 * combines or changes them, so every use happens in callers that name a field directly. The scalar
 * fields are compile-time constants. The arrays are built once by the class's static initializer
 * when the class is first initialized, and every caller that reads the same array field then gets
 * that one object.
 */
package Giey;

/**
 * Abstract and with no constructor of its own, so the fields are reached statically, as in
 * ResourceIds.attrValue001. Abstract stops a direct new ResourceIds() but not a subclass, and a
 * subclass gains nothing beyond the inherited static fields.
 */
public abstract class ResourceIds {
	/**
	 * The hex literal 0x00000002 is simply 2. Because the field is static final with a constant
	 * initializer, javac writes the number into each class that reads it. A changed value
	 * therefore takes effect in a caller only after that caller is recompiled.
	 */
	public static final int attrValue001 = 0x00000002;
	public static final int attrValue002 = 0x00000009;
	public static final int attrValue003 = 0x0000000b;
	/**
	 * Zero recurs in many later fields (attrValue009, attrValue015, attrValue017 and others). Code
	 * handed one of these ints cannot tell which field it came from, and two of them used as case
	 * labels in one switch fail to compile as duplicate labels.
	 */
	public static final int attrValue004 = 0x00000000;
	/**
	 * 0x34 is 52, the largest value so far. From here, a value one higher turns up every six to
	 * nine fields (0x35 at attrValue012, 0x36 at attrValue020, 0x37 at attrValue028), interleaved
	 * with small values.
	 */
	public static final int attrValue005 = 0x00000034;
	public static final int attrValue006 = 0x00000004;
	/**
	 * attrValue388 sits among fields with suffixes near 007. The suffix numbers do not follow
	 * declaration order, as attrValue389 through attrValue398 further down also show, so locate a
	 * field by its exact name rather than by counting.
	 */
	public static final int attrValue388 = 0x00000000;
	public static final int attrValue008 = 0x00000003;
	public static final int attrValue009 = 0x00000000;
	public static final int attrValue010 = 0x0000000c;
	public static final int attrValue011 = 0x00000001;
	public static final int attrValue012 = 0x00000035;
	public static final int attrValue013 = 0x00000004;
	public static final int attrValue014 = 0x00000004;
	public static final int attrValue015 = 0x00000000;
	public static final int attrValue016 = 0x00000001;
	public static final int attrValue017 = 0x00000000;
	public static final int attrValue018 = 0x0000000d;
	public static final int attrValue019 = 0x00000002;
	public static final int attrValue020 = 0x00000036;
	public static final int attrValue021 = 0x00000005;
	public static final int attrValue022 = 0x00000005;
	public static final int attrValue023 = 0x00000001;
	public static final int attrValue024 = 0x00000002;
	public static final int attrValue025 = 0x00000001;
	public static final int attrValue026 = 0x0000000e;
	public static final int attrValue027 = 0x00000003;
	public static final int attrValue028 = 0x00000037;
	/**
	 * 0x11 is 17. attrValue046 and attrValue194 hold the same number, so any lookup that maps a
	 * value back to a field name finds several candidates, not one.
	 */
	public static final int attrValue029 = 0x00000011;
	public static final int attrValue389 = 0x00000003;
	public static final int attrValue031 = 0x00000006;
	public static final int attrValue032 = 0x00000003;
	public static final int attrValue033 = 0x00000002;
	public static final int attrValue034 = 0x0000000f;
	public static final int attrValue035 = 0x00000004;
	public static final int attrValue036 = 0x00000038;
	public static final int attrValue037 = 0x00000000;
	public static final int attrValue038 = 0x00000004;
	public static final int attrValue039 = 0x00000003;
	public static final int attrValue040 = 0x00000010;
	public static final int attrValue041 = 0x00000005;
	public static final int attrValue042 = 0x00000039;
	public static final int attrValue043 = 0x00000001;
	public static final int attrValue044 = 0x00000005;
	public static final int attrValue045 = 0x00000004;
	public static final int attrValue046 = 0x00000011;
	public static final int attrValue047 = 0x00000006;
	public static final int attrValue048 = 0x0000003a;
	public static final int attrValue390 = 0x00000005;
	public static final int attrValue050 = 0x00000000;
	public static final int attrValue051 = 0x00000002;
	public static final int attrValue052 = 0x00000005;
	public static final int attrValue053 = 0x00000012;
	public static final int attrValue054 = 0x00000007;
	public static final int attrValue055 = 0x0000003b;
	public static final int attrValue391 = 0x00000017;
	public static final int attrValue057 = 0x00000001;
	public static final int attrValue058 = 0x00000003;
	public static final int attrValue059 = 0x00000000;
	public static final int attrValue060 = 0x00000006;
	public static final int attrValue061 = 0x00000013;
	public static final int attrValue062 = 0x00000008;
	/**
	 * 0x3e is 62. The climbing values step from 0x3b at attrValue055 straight to this one, then
	 * continue one at a time up to 0x47 at attrValue129.
	 */
	public static final int attrValue063 = 0x0000003e;
	public static final int attrValue392 = 0x00000001;
	public static final int attrValue065 = 0x00000009;
	public static final int attrValue066 = 0x0000000d;
	public static final int attrValue067 = 0x00000004;
	public static final int attrValue068 = 0x00000001;
	public static final int attrValue069 = 0x00000007;
	public static final int attrValue070 = 0x00000014;
	public static final int attrValue071 = 0x00000009;
	public static final int attrValue072 = 0x0000003f;
	public static final int attrValue073 = 0x00000000;
	public static final int attrValue074 = 0x00000005;
	public static final int attrValue075 = 0x00000002;
	public static final int attrValue076 = 0x0000000b;
	public static final int attrValue077 = 0x00000015;
	public static final int attrValue078 = 0x0000000a;
	public static final int attrValue079 = 0x00000040;
	public static final int attrValue080 = 0x00000001;
	public static final int attrValue081 = 0x00000006;
	public static final int attrValue082 = 0x00000003;
	public static final int attrValue083 = 0x0000000c;
	public static final int attrValue084 = 0x00000016;
	public static final int attrValue085 = 0x0000000b;
	public static final int attrValue086 = 0x00000041;
	public static final int attrValue087 = 0x00000001;
	public static final int attrValue088 = 0x00000002;
	public static final int attrValue089 = 0x00000007;
	public static final int attrValue090 = 0x00000004;
	public static final int attrValue091 = 0x00000017;
	public static final int attrValue092 = 0x0000000c;
	public static final int attrValue093 = 0x00000042;
	public static final int attrValue094 = 0x00000006;
	public static final int attrValue095 = 0x00000008;
	public static final int attrValue096 = 0x00000005;
	public static final int attrValue097 = 0x00000000;
	public static final int attrValue098 = 0x00000018;
	public static final int attrValue099 = 0x0000000d;
	public static final int attrValue100 = 0x00000043;
	public static final int attrValue101 = 0x00000000;
	public static final int attrValue102 = 0x00000009;
	public static final int attrValue103 = 0x00000006;
	public static final int attrValue104 = 0x00000001;
	public static final int attrValue105 = 0x00000000;
	public static final int attrValue106 = 0x0000000e;
	public static final int attrValue107 = 0x00000044;
	public static final int attrValue393 = 0x00000009;
	public static final int attrValue109 = 0x0000000b;
	public static final int attrValue110 = 0x00000001;
	public static final int attrValue111 = 0x0000000a;
	public static final int attrValue112 = 0x00000007;
	public static final int attrValue113 = 0x00000002;
	public static final int attrValue114 = 0x0000000f;
	public static final int attrValue115 = 0x00000045;
	public static final int attrValue116 = 0x00000002;
	public static final int attrValue117 = 0x0000000b;
	public static final int attrValue118 = 0x00000008;
	public static final int attrValue119 = 0x00000003;
	public static final int attrValue120 = 0x00000000;
	public static final int attrValue121 = 0x00000010;
	public static final int attrValue122 = 0x00000046;
	public static final int attrValue394 = 0x00000003;
	public static final int attrValue124 = 0x0000000c;
	public static final int attrValue125 = 0x00000009;
	public static final int attrValue126 = 0x00000004;
	public static final int attrValue127 = 0x00000001;
	public static final int attrValue128 = 0x00000011;
	/**
	 * 0x47, decimal 71, is the largest value among all the scalar fields; every other scalar lies
	 * between 0 and 0x46. Each scalar therefore fits a signed byte, whose limit is 127, without
	 * loss.
	 */
	public static final int attrValue129 = 0x00000047;
	public static final int attrValue130 = 0x00000004;
	public static final int attrValue131 = 0x0000000f;
	public static final int attrValue132 = 0x0000000a;
	public static final int attrValue133 = 0x00000006;
	public static final int attrValue134 = 0x00000002;
	public static final int attrValue135 = 0x00000012;
	public static final int attrValue136 = 0x00000005;
	public static final int attrValue137 = 0x00000010;
	public static final int attrValue138 = 0x0000000b;
	public static final int attrValue139 = 0x00000007;
	public static final int attrValue140 = 0x00000003;
	public static final int attrValue141 = 0x00000013;
	public static final int attrValue142 = 0x00000000;
	public static final int attrValue143 = 0x00000006;
	public static final int attrValue144 = 0x0000000c;
	public static final int attrValue145 = 0x00000008;
	public static final int attrValue146 = 0x00000000;
	public static final int attrValue147 = 0x00000004;
	public static final int attrValue148 = 0x00000014;
	public static final int attrValue149 = 0x00000001;
	public static final int attrValue150 = 0x00000007;
	public static final int attrValue151 = 0x00000000;
	public static final int attrValue152 = 0x0000000d;
	public static final int attrValue153 = 0x00000009;
	public static final int attrValue154 = 0x00000005;
	public static final int attrValue155 = 0x00000015;
	public static final int attrValue156 = 0x00000002;
	public static final int attrValue157 = 0x00000005;
	public static final int attrValue158 = 0x00000008;
	public static final int attrValue159 = 0x0000000e;
	public static final int attrValue160 = 0x0000000a;
	public static final int attrValue161 = 0x00000006;
	public static final int attrValue162 = 0x00000016;
	public static final int attrValue163 = 0x00000004;
	public static final int attrValue164 = 0x00000009;
	public static final int attrValue165 = 0x00000000;
	public static final int attrValue166 = 0x0000000f;
	public static final int attrValue167 = 0x00000007;
	public static final int attrValue168 = 0x00000017;
	public static final int attrValue169 = 0x0000000a;
	public static final int attrValue170 = 0x00000001;
	public static final int attrValue171 = 0x00000010;
	public static final int attrValue172 = 0x00000000;
	public static final int attrValue173 = 0x00000008;
	public static final int attrValue174 = 0x00000018;
	public static final int attrValue175 = 0x00000000;
	public static final int attrValue176 = 0x0000000b;
	public static final int attrValue177 = 0x00000014;
	public static final int attrValue178 = 0x00000013;
	public static final int attrValue179 = 0x00000001;
	public static final int attrValue180 = 0x00000009;
	/**
	 * 0x19 is 25. From here, one field at a time further down climbs by one (0x1a at attrValue189,
	 * 0x1b at attrValue209), with gaps of five to fifteen fields between steps, up to 0x33 in the
	 * last scalar.
	 */
	public static final int attrValue181 = 0x00000019;
	public static final int attrValue182 = 0x00000001;
	public static final int attrValue183 = 0x00000000;
	public static final int attrValue184 = 0x00000012;
	public static final int attrValue185 = 0x0000000c;
	public static final int attrValue186 = 0x00000014;
	public static final int attrValue187 = 0x00000000;
	public static final int attrValue188 = 0x00000002;
	public static final int attrValue189 = 0x0000001a;
	public static final int attrValue190 = 0x00000002;
	public static final int attrValue191 = 0x00000006;
	public static final int attrValue192 = 0x00000008;
	public static final int attrValue193 = 0x00000007;
	public static final int attrValue194 = 0x00000011;
	public static final int attrValue195 = 0x00000009;
	public static final int attrValue196 = 0x00000010;
	public static final int attrValue197 = 0x00000001;
	public static final int attrValue198 = 0x0000000c;
	public static final int attrValue199 = 0x00000007;
	public static final int attrValue200 = 0x00000005;
	public static final int attrValue201 = 0x00000004;
	public static final int attrValue202 = 0x00000003;
	public static final int attrValue203 = 0x00000000;
	public static final int attrValue204 = 0x00000013;
	public static final int attrValue205 = 0x0000000d;
	public static final int attrValue206 = 0x00000015;
	public static final int attrValue207 = 0x00000001;
	public static final int attrValue208 = 0x00000003;
	public static final int attrValue209 = 0x0000001b;
	public static final int attrValue210 = 0x00000003;
	public static final int attrValue395 = 0x00000007;
	public static final int attrValue212 = 0x00000014;
	public static final int attrValue213 = 0x0000000e;
	public static final int attrValue214 = 0x00000000;
	public static final int attrValue215 = 0x00000004;
	public static final int attrValue216 = 0x0000001c;
	public static final int attrValue217 = 0x00000004;
	public static final int attrValue218 = 0x00000008;
	public static final int attrValue219 = 0x00000007;
	public static final int attrValue220 = 0x00000015;
	public static final int attrValue221 = 0x0000000f;
	public static final int attrValue222 = 0x00000001;
	public static final int attrValue223 = 0x00000000;
	public static final int attrValue224 = 0x00000000;
	public static final int attrValue225 = 0x00000005;
	public static final int attrValue226 = 0x0000001d;
	public static final int attrValue227 = 0x00000005;
	public static final int attrValue228 = 0x00000016;
	public static final int attrValue229 = 0x00000010;
	public static final int attrValue230 = 0x00000002;
	public static final int attrValue231 = 0x00000001;
	public static final int attrValue232 = 0x00000001;
	public static final int attrValue233 = 0x00000006;
	public static final int attrValue234 = 0x00000002;
	public static final int attrValue235 = 0x0000001e;
	public static final int attrValue236 = 0x00000006;
	public static final int attrValue237 = 0x0000000c;
	public static final int attrValue238 = 0x00000006;
	public static final int attrValue239 = 0x0000000a;
	public static final int attrValue240 = 0x0000000f;
	public static final int attrValue241 = 0x0000000e;
	public static final int attrValue242 = 0x0000000d;
	public static final int attrValue243 = 0x0000000f;
	public static final int attrValue244 = 0x00000015;
	public static final int attrValue245 = 0x0000000a;
	public static final int attrValue246 = 0x00000017;
	public static final int attrValue247 = 0x00000011;
	public static final int attrValue248 = 0x00000002;
	public static final int attrValue249 = 0x00000007;
	public static final int attrValue250 = 0x0000001f;
	public static final int attrValue251 = 0x00000001;
	public static final int attrValue252 = 0x00000007;
	public static final int attrValue253 = 0x00000018;
	public static final int attrValue254 = 0x00000012;
	public static final int attrValue255 = 0x00000003;
	public static final int attrValue256 = 0x00000008;
	public static final int attrValue257 = 0x00000020;
	public static final int attrValue258 = 0x00000019;
	public static final int attrValue259 = 0x00000013;
	public static final int attrValue260 = 0x00000000;
	public static final int attrValue261 = 0x00000009;
	public static final int attrValue262 = 0x00000021;
	public static final int attrValue263 = 0x00000001;
	public static final int attrValue264 = 0x00000003;
	public static final int attrValue265 = 0x00000002;
	public static final int attrValue266 = 0x0000001a;
	public static final int attrValue267 = 0x00000014;
	public static final int attrValue268 = 0x00000001;
	public static final int attrValue269 = 0x00000001;
	public static final int attrValue270 = 0x00000022;
	public static final int attrValue271 = 0x00000003;
	public static final int attrValue272 = 0x00000003;
	public static final int attrValue273 = 0x0000000c;
	public static final int attrValue396 = 0x00000002;
	public static final int attrValue275 = 0x0000000d;
	public static final int attrValue276 = 0x0000001b;
	public static final int attrValue277 = 0x00000015;
	public static final int attrValue278 = 0x00000002;
	public static final int attrValue279 = 0x00000002;
	public static final int attrValue280 = 0x00000023;
	public static final int attrValue397 = 0x00000002;
	public static final int attrValue282 = 0x0000001c;
	public static final int attrValue283 = 0x00000016;
	public static final int attrValue284 = 0x00000003;
	public static final int attrValue285 = 0x00000002;
	public static final int attrValue286 = 0x00000000;
	public static final int attrValue287 = 0x00000024;
	public static final int attrValue288 = 0x0000001d;
	public static final int attrValue289 = 0x00000017;
	public static final int attrValue290 = 0x00000003;
	public static final int attrValue291 = 0x00000004;
	public static final int attrValue292 = 0x00000000;
	public static final int attrValue293 = 0x00000003;
	public static final int attrValue294 = 0x00000001;
	public static final int attrValue295 = 0x00000025;
	public static final int attrValue296 = 0x0000001e;
	public static final int attrValue297 = 0x00000004;
	public static final int attrValue298 = 0x00000006;
	public static final int attrValue299 = 0x00000001;
	public static final int attrValue300 = 0x00000004;
	public static final int attrValue301 = 0x00000002;
	public static final int attrValue302 = 0x00000026;
	public static final int attrValue303 = 0x0000000b;
	public static final int attrValue304 = 0x0000001f;
	public static final int attrValue305 = 0x00000000;
	public static final int attrValue306 = 0x00000005;
	public static final int attrValue307 = 0x00000007;
	public static final int attrValue308 = 0x00000002;
	public static final int attrValue309 = 0x00000005;
	public static final int attrValue310 = 0x00000003;
	public static final int attrValue311 = 0x00000027;
	public static final int attrValue312 = 0x00000020;
	public static final int attrValue313 = 0x00000001;
	public static final int attrValue314 = 0x00000008;
	public static final int attrValue315 = 0x00000006;
	public static final int attrValue316 = 0x0000000f;
	public static final int attrValue317 = 0x00000004;
	public static final int attrValue318 = 0x00000028;
	public static final int attrValue319 = 0x0000000b;
	public static final int attrValue320 = 0x0000000e;
	public static final int attrValue321 = 0x00000012;
	public static final int attrValue322 = 0x00000000;
	public static final int attrValue323 = 0x00000002;
	public static final int attrValue324 = 0x00000021;
	public static final int attrValue325 = 0x00000009;
	public static final int attrValue326 = 0x00000005;
	public static final int attrValue327 = 0x00000029;
	public static final int attrValue328 = 0x0000000a;
	public static final int attrValue329 = 0x00000008;
	public static final int attrValue330 = 0x00000022;
	public static final int attrValue331 = 0x00000000;
	public static final int attrValue332 = 0x00000000;
	public static final int attrValue333 = 0x00000006;
	public static final int attrValue334 = 0x0000002a;
	public static final int attrValue335 = 0x00000023;
	public static final int attrValue336 = 0x00000000;
	public static final int attrValue337 = 0x00000001;
	public static final int attrValue338 = 0x00000002;
	public static final int attrValue339 = 0x00000007;
	public static final int attrValue340 = 0x0000002b;
	public static final int attrValue341 = 0x00000024;
	public static final int attrValue342 = 0x00000001;
	public static final int attrValue343 = 0x00000002;
	public static final int attrValue344 = 0x00000003;
	public static final int attrValue345 = 0x00000008;
	public static final int attrValue346 = 0x0000002c;
	public static final int attrValue347 = 0x00000006;
	public static final int attrValue398 = 0x00000013;
	public static final int attrValue349 = 0x00000025;
	public static final int attrValue350 = 0x00000002;
	public static final int attrValue351 = 0x00000003;
	public static final int attrValue352 = 0x00000004;
	public static final int attrValue353 = 0x00000009;
	public static final int attrValue354 = 0x0000002d;
	public static final int attrValue355 = 0x00000027;
	public static final int attrValue356 = 0x00000003;
	public static final int attrValue357 = 0x00000004;
	public static final int attrValue358 = 0x00000005;
	public static final int attrValue359 = 0x0000000a;
	public static final int attrValue360 = 0x0000002e;
	public static final int attrValue361 = 0x0000000e;
	public static final int attrValue362 = 0x00000010;
	public static final int attrValue363 = 0x00000028;
	public static final int attrValue364 = 0x00000004;
	public static final int attrValue365 = 0x00000006;
	public static final int attrValue366 = 0x0000000c;
	public static final int attrValue367 = 0x0000002f;
	public static final int attrValue368 = 0x00000008;
	public static final int attrValue369 = 0x00000029;
	public static final int attrValue370 = 0x00000005;
	public static final int attrValue371 = 0x00000007;
	public static final int attrValue372 = 0x0000000e;
	public static final int attrValue373 = 0x00000030;
	public static final int attrValue374 = 0x00000000;
	public static final int attrValue375 = 0x00000006;
	public static final int attrValue376 = 0x00000008;
	public static final int attrValue377 = 0x00000031;
	public static final int attrValue378 = 0x00000000;
	public static final int attrValue379 = 0x00000007;
	public static final int attrValue380 = 0x00000009;
	public static final int attrValue381 = 0x00000000;
	public static final int attrValue382 = 0x00000032;
	public static final int attrValue383 = 0x00000010;
	public static final int attrValue384 = 0x00000001;
	public static final int attrValue385 = 0x00000008;
	public static final int attrValue386 = 0x0000000a;
	/**
	 * Last scalar: 0x33 is 51, the top of the second climbing run. The arrays below are separate
	 * fields, and nothing in this class links any scalar to any array.
	 */
	public static final int attrValue387 = 0x00000033;

	/**
	 * 29 entries, so valid indexes are 0 to 28, and index 29 throws
	 * ArrayIndexOutOfBoundsException. The entries ascend numerically. Arrays.binarySearch gives a
	 * defined result only while that order holds, so keep any new entry in sorted position.
	 */
	public static final int[] attrIdList001 = {
		0x7f040048, 0x7f04004f, 0x7f040050, 0x7f040126, 0x7f040127, 0x7f040128, 0x7f040129, 0x7f04012a,
		0x7f04012b, 0x7f040162, 0x7f040174, 0x7f040175, 0x7f040197, 0x7f040211, 0x7f040219, 0x7f04021f,
		0x7f040220, 0x7f040224, 0x7f040231, 0x7f040248, 0x7f0402c7, 0x7f040340, 0x7f04036f, 0x7f040376,
		0x7f040377, 0x7f0403e2, 0x7f0403e6, 0x7f04045c, 0x7f04046a,
	};

	/**
	 * One entry, 0x010100b3, which also opens attrIdList043 and attrIdList068. Lists share entries
	 * freely, and changing a number in one array does not update the same number in the others.
	 */
	public static final int[] attrIdList002 = {
		0x010100b3,
	};

	/**
	 * Single entry 0x0101013f, also present in attrIdList027, attrIdList038, attrIdList039,
	 * attrIdList041, attrIdList132 and attrIdList135.
	 */
	public static final int[] attrIdList003 = {
		0x0101013f,
	};

	/**
	 * Empty array with length 0: a loop over it runs no times, and any index, even 0, throws
	 * ArrayIndexOutOfBoundsException. attrIdList014 is empty in the same way but is a different
	 * object, so == between the two is false while Arrays.equals is true.
	 */
	public static final int[] attrIdList004 = {
	};

	/**
	 * Six entries, five of which also appear in attrIdList001. 0x7f0400d3, at index 2, is the only
	 * one not shared with it.
	 */
	public static final int[] attrIdList005 = {
		0x7f040048, 0x7f04004f, 0x7f0400d3, 0x7f040211, 0x7f0403e6, 0x7f04046a,
	};

	public static final int[] attrIdList006 = {
		0x7f0401b2, 0x7f040237,
	};

	/**
	 * Entries starting 0x0101 sort before those starting 0x7f04 because both are positive ints and
	 * the first is smaller. Every entry in this file is below 0x7fffffff, so signed and unsigned
	 * ordering agree.
	 */
	public static final int[] attrIdList007 = {
		0x010100f2, 0x7f04008e, 0x7f040091, 0x7f0402bc, 0x7f0402bd, 0x7f04033c, 0x7f0403af, 0x7f0403b7,
	};

	/**
	 * Holds the same six numbers in the same order as attrIdList123. The two arrays are separate
	 * objects, so editing one leaves the other unchanged.
	 */
	public static final int[] attrIdList008 = {
		0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d,
	};

	public static final int[] attrIdList009 = {
		0x010100d0, 0x01010199,
	};

	/**
	 * Four entries beginning with 0x01010199, which is also the second entry of attrIdList009 and
	 * the only entry of attrIdList124.
	 */
	public static final int[] attrIdList143 = {
		0x01010199, 0x01010449, 0x0101044a, 0x0101044b,
	};

	public static final int[] attrIdList011 = {
		0x010100d4, 0x0101048f, 0x01010540, 0x7f040197, 0x7f0401b3, 0x7f0402b1, 0x7f0402b2, 0x7f0402b3,
		0x7f0403d8,
	};

	public static final int[] attrIdList012 = {
		0x7f0403cf, 0x7f0403d0, 0x7f0403d4, 0x7f0403d5,
	};

	/**
	 * Three consecutive numbers, so index i holds 0x7f0402ad + i for i from 0 to 2; index 2 is
	 * 0x7f0402af.
	 */
	public static final int[] attrIdList013 = {
		0x7f0402ad, 0x7f0402ae, 0x7f0402af,
	};

	public static final int[] attrIdList014 = {
	};

	public static final int[] attrIdList015 = {
		0x01010119, 0x7f0403c4, 0x7f040459, 0x7f04045a,
	};

	public static final int[] attrIdList016 = {
		0x01010142, 0x7f040453, 0x7f040454, 0x7f040455,
	};

	/**
	 * Seven entries, all with the 0x0101 prefix and none with 0x7f04, unlike most lists here.
	 */
	public static final int[] attrIdList017 = {
		0x01010034, 0x0101016d, 0x0101016e, 0x0101016f, 0x01010170, 0x01010392, 0x01010393,
	};

	/**
	 * 22 entries: one 0x0101 value first, then 21 0x7f04 values. Four of these, 0x7f0401f9,
	 * 0x7f040202, 0x7f040410 and 0x7f040441, also form the last four entries of attrIdList130, in
	 * the same order.
	 */
	public static final int[] attrIdList018 = {
		0x01010034, 0x7f040042, 0x7f040043, 0x7f040044, 0x7f040045, 0x7f040046, 0x7f040184, 0x7f040185,
		0x7f040186, 0x7f040187, 0x7f040189, 0x7f04018a, 0x7f04018b, 0x7f04018c, 0x7f04019b, 0x7f0401d3,
		0x7f0401f9, 0x7f040202, 0x7f040263, 0x7f0402b5, 0x7f040410, 0x7f040441,
	};

	/**
	 * The longest array in the file, at 135 entries (sixteen rows of eight plus seven), so valid
	 * indexes run 0 to 134. It starts with two 0x0101 values, and all 133 entries after them carry
	 * the 0x7f04 prefix.
	 */
	public static final int[] attrIdList019 = {
		0x01010057, 0x010100ae, 0x7f040003, 0x7f040004, 0x7f040005, 0x7f040006, 0x7f040007, 0x7f040008,
		0x7f040009, 0x7f04000a, 0x7f04000b, 0x7f04000c, 0x7f04000d, 0x7f04000e, 0x7f04000f, 0x7f040011,
		0x7f040012, 0x7f040013, 0x7f040014, 0x7f040015, 0x7f040016, 0x7f040017, 0x7f040018, 0x7f040019,
		0x7f04001a, 0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e, 0x7f04001f, 0x7f040020, 0x7f040021,
		0x7f040022, 0x7f040023, 0x7f040027, 0x7f04002c, 0x7f04002d, 0x7f04002e, 0x7f04002f, 0x7f040040,
		0x7f040073, 0x7f040086, 0x7f040087, 0x7f040088, 0x7f040089, 0x7f04008a, 0x7f040093, 0x7f040094,
		0x7f0400a4, 0x7f0400af, 0x7f0400e0, 0x7f0400e1, 0x7f0400e2, 0x7f0400e4, 0x7f0400e5, 0x7f0400e6,
		0x7f0400e7, 0x7f040100, 0x7f040102, 0x7f040118, 0x7f040135, 0x7f040171, 0x7f040172, 0x7f040173,
		0x7f04017a, 0x7f04017f, 0x7f040190, 0x7f040191, 0x7f040194, 0x7f040195, 0x7f040196, 0x7f04021f,
		0x7f04022f, 0x7f0402b8, 0x7f0402b9, 0x7f0402ba, 0x7f0402bb, 0x7f0402be, 0x7f0402bf, 0x7f0402c0,
		0x7f0402c1, 0x7f0402c2, 0x7f0402c3, 0x7f0402c4, 0x7f0402c5, 0x7f0402c6, 0x7f040359, 0x7f04035a,
		0x7f04035b, 0x7f04036e, 0x7f040370, 0x7f04037b, 0x7f04037d, 0x7f04037e, 0x7f04037f, 0x7f040392,
		0x7f040393, 0x7f040394, 0x7f040395, 0x7f0403c1, 0x7f0403c2, 0x7f0403ed, 0x7f040427, 0x7f040429,
		0x7f04042a, 0x7f04042b, 0x7f04042d, 0x7f04042e, 0x7f04042f, 0x7f040430, 0x7f040436, 0x7f040437,
		0x7f04046d, 0x7f04046e, 0x7f040470, 0x7f040471, 0x7f040493, 0x7f04049c, 0x7f04049d, 0x7f04049e,
		0x7f04049f, 0x7f0404a0, 0x7f0404a1, 0x7f0404a2, 0x7f0404a3, 0x7f0404a4, 0x7f0404a5,
	};

	/**
	 * 22 entries. The values from 0x7f040053 upward run consecutively but skip 0x7f040058, so the
	 * entry at index 6 is 0x7f040059, not 0x7f040058.
	 */
	public static final int[] attrIdList020 = {
		0x7f040049, 0x7f040053, 0x7f040054, 0x7f040055, 0x7f040056, 0x7f040057, 0x7f040059, 0x7f04005a,
		0x7f04005b, 0x7f04005c, 0x7f04005d, 0x7f04005e, 0x7f04005f, 0x7f040060, 0x7f040061, 0x7f040221,
		0x7f040222, 0x7f040300, 0x7f040346, 0x7f040348, 0x7f040491, 0x7f040492,
	};

	public static final int[] attrIdList021 = {
		0x01010139, 0x7f040216, 0x7f040232, 0x7f04030c, 0x7f0403a5, 0x7f0403a7, 0x7f040479, 0x7f04047c,
		0x7f040481,
	};

	/**
	 * Suffix 144 appears between attrIdList021 and attrIdList023; as with the scalars, list
	 * suffixes do not follow position. The list holds 17 entries, indexes 0 to 16.
	 */
	public static final int[] attrIdList144 = {
		0x7f04002b, 0x7f040051, 0x7f040197, 0x7f0401c5, 0x7f0401c6, 0x7f0401c7, 0x7f0401c8, 0x7f0401c9,
		0x7f0401ca, 0x7f0401cb, 0x7f04021a, 0x7f040309, 0x7f04033f, 0x7f040352, 0x7f040354, 0x7f040355,
		0x7f040385,
	};

	public static final int[] attrIdList023 = {
		0x01010140, 0x7f04011e, 0x7f040242,
	};

	/**
	 * 24 entries. The run from 0x7f0402cd to 0x7f040358 at indexes 14 to 20 is exactly the whole
	 * content of attrIdList060, in the same order.
	 */
	public static final int[] attrIdList024 = {
		0x0101011f, 0x01010120, 0x01010440, 0x7f040051, 0x7f040068, 0x7f040069, 0x7f04006a, 0x7f04006b,
		0x7f04006c, 0x7f04006e, 0x7f04006f, 0x7f040070, 0x7f040071, 0x7f04020b, 0x7f0402cd, 0x7f0402ce,
		0x7f0402cf, 0x7f040352, 0x7f040354, 0x7f040355, 0x7f040358, 0x7f040398, 0x7f0403a0, 0x7f0403a4,
	};

	public static final int[] attrIdList145 = {
		0x7f040032,
	};

	public static final int[] attrIdList026 = {
		0x7f04037a, 0x7f0403a3,
	};

	public static final int[] attrIdList027 = {
		0x0101013f, 0x01010140, 0x7f040097, 0x7f040098, 0x7f040099, 0x7f04009b, 0x7f04009c, 0x7f04009d,
		0x7f04012c, 0x7f04012d, 0x7f04012f, 0x7f040130, 0x7f040132,
	};

	public static final int[] attrIdList028 = {
		0x01010108, 0x7f0400a1, 0x7f0400a2, 0x7f0400a3,
	};

	/**
	 * 42 entries: seven 0x0101 values at indexes 0 to 6, followed by 35 0x7f04 values. The list
	 * ends with 0x7f040438 and 0x7f040442 at indexes 40 and 41.
	 */
	public static final int[] attrIdList029 = {
		0x01010034, 0x01010095, 0x01010098, 0x010100ab, 0x0101011f, 0x0101014f, 0x010101e5, 0x7f0400a7,
		0x7f0400a8, 0x7f0400ac, 0x7f0400ad, 0x7f0400b0, 0x7f0400b1, 0x7f0400b2, 0x7f0400b4, 0x7f0400b5,
		0x7f0400b6, 0x7f0400b7, 0x7f0400b8, 0x7f0400b9, 0x7f0400ba, 0x7f0400bf, 0x7f0400c0, 0x7f0400c1,
		0x7f0400c3, 0x7f0400cc, 0x7f0400cd, 0x7f0400ce, 0x7f0400cf, 0x7f0400d0, 0x7f0400d1, 0x7f0400d2,
		0x7f0401a7, 0x7f040217, 0x7f040225, 0x7f040229, 0x7f040387, 0x7f040398, 0x7f0403a0, 0x7f0403ac,
		0x7f040438, 0x7f040442,
	};

	public static final int[] attrIdList030 = {
		0x7f0400a6, 0x7f0400bb, 0x7f0400bc, 0x7f0400bd, 0x7f040396, 0x7f0403b8, 0x7f0403b9,
	};

	public static final int[] attrIdList031 = {
		0x7f040233, 0x7f040235, 0x7f040236,
	};

	public static final int[] attrIdList032 = {
		0x7f0400c8, 0x7f0400cb,
	};

	public static final int[] attrIdList033 = {
		0x7f0400c9, 0x7f0402ec, 0x7f040397,
	};

	public static final int[] attrIdList034 = {
		0x7f0400d7, 0x7f0400d8, 0x7f0400d9, 0x7f040133, 0x7f0401b5, 0x7f0401b6, 0x7f0401b7, 0x7f0401b8,
		0x7f0401b9, 0x7f0401ba, 0x7f0401bb, 0x7f0401bc, 0x7f0401c4, 0x7f040204, 0x7f040304, 0x7f04038c,
		0x7f04038e, 0x7f0403d9, 0x7f04045c, 0x7f04045e, 0x7f04045f, 0x7f040466, 0x7f040469, 0x7f04046c,
	};

	public static final int[] attrIdList035 = {
		0x7f04026d, 0x7f04026e,
	};

	public static final int[] attrIdList036 = {
		0x010101a5, 0x0101031f, 0x01010647, 0x7f040033, 0x7f04025f,
	};

	public static final int[] attrIdList037 = {
		0x01010107, 0x7f04008b, 0x7f040095, 0x7f040096,
	};

	/**
	 * 117 entries. attrIdList041 repeats this list with 0x010101b5, 0x010101b6 and 0x7f040170
	 * added and 0x7f040494 left out, which gives it 119. A change made to one list does not carry
	 * over to the other.
	 */
	public static final int[] attrIdList038 = {
		0x010100c4, 0x010100d0, 0x010100dc, 0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8, 0x010100f9,
		0x010100fa, 0x0101011f, 0x01010120, 0x0101013f, 0x01010140, 0x0101031f, 0x01010320, 0x01010321,
		0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103b5,
		0x010103b6, 0x010103fa, 0x01010440, 0x7f040038, 0x7f040063, 0x7f040064, 0x7f040065, 0x7f0400a0,
		0x7f040122, 0x7f040183, 0x7f0401e5, 0x7f0401e6, 0x7f0401e7, 0x7f0401e8, 0x7f0401e9, 0x7f0401ea,
		0x7f0401eb, 0x7f0401ec, 0x7f0401ed, 0x7f0401ee, 0x7f0401ef, 0x7f0401f0, 0x7f0401f1, 0x7f0401f3,
		0x7f0401f4, 0x7f0401f5, 0x7f0401f6, 0x7f0401f7, 0x7f04026f, 0x7f040270, 0x7f040271, 0x7f040272,
		0x7f040273, 0x7f040274, 0x7f040275, 0x7f040276, 0x7f040277, 0x7f040278, 0x7f040279, 0x7f04027a,
		0x7f04027b, 0x7f04027c, 0x7f04027d, 0x7f04027e, 0x7f04027f, 0x7f040280, 0x7f040281, 0x7f040282,
		0x7f040283, 0x7f040284, 0x7f040285, 0x7f040286, 0x7f040287, 0x7f040288, 0x7f040289, 0x7f04028a,
		0x7f04028b, 0x7f04028c, 0x7f04028d, 0x7f04028e, 0x7f04028f, 0x7f040290, 0x7f040291, 0x7f040292,
		0x7f040293, 0x7f040294, 0x7f040295, 0x7f040296, 0x7f040297, 0x7f040298, 0x7f04029a, 0x7f04029b,
		0x7f04029f, 0x7f0402a0, 0x7f0402a1, 0x7f0402a2, 0x7f0402a3, 0x7f0402a4, 0x7f040336, 0x7f040337,
		0x7f040361, 0x7f040368, 0x7f040485, 0x7f040487, 0x7f040494,
	};

	/**
	 * 98 entries, indexes 0 to 97. It shares most of its 0x7f04 values with attrIdList038, but it
	 * holds 0x7f040266 and ends at 0x7f0402ab, and attrIdList038 contains neither.
	 */
	public static final int[] attrIdList039 = {
		0x010100c4, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9, 0x010100dc, 0x0101011f,
		0x01010120, 0x0101013f, 0x01010140, 0x010103b3, 0x010103b4, 0x01010440, 0x7f040063, 0x7f040064,
		0x7f040065, 0x7f0400a0, 0x7f04011f, 0x7f040122, 0x7f0401e5, 0x7f0401e6, 0x7f0401e7, 0x7f0401e8,
		0x7f0401e9, 0x7f0401ea, 0x7f0401eb, 0x7f0401ec, 0x7f0401ed, 0x7f0401ee, 0x7f0401ef, 0x7f0401f0,
		0x7f0401f1, 0x7f0401f3, 0x7f0401f4, 0x7f0401f5, 0x7f0401f6, 0x7f0401f7, 0x7f040266, 0x7f04026f,
		0x7f040270, 0x7f040271, 0x7f040272, 0x7f040273, 0x7f040274, 0x7f040275, 0x7f040276, 0x7f040277,
		0x7f040278, 0x7f040279, 0x7f04027a, 0x7f04027b, 0x7f04027c, 0x7f04027d, 0x7f04027e, 0x7f04027f,
		0x7f040280, 0x7f040281, 0x7f040282, 0x7f040283, 0x7f040284, 0x7f040285, 0x7f040286, 0x7f040287,
		0x7f040288, 0x7f040289, 0x7f04028a, 0x7f04028b, 0x7f04028c, 0x7f04028d, 0x7f04028e, 0x7f04028f,
		0x7f040290, 0x7f040291, 0x7f040292, 0x7f040293, 0x7f040294, 0x7f040295, 0x7f040296, 0x7f040297,
		0x7f040298, 0x7f04029a, 0x7f04029b, 0x7f04029f, 0x7f0402a0, 0x7f0402a1, 0x7f0402a2, 0x7f0402a3,
		0x7f0402a4, 0x7f0402ab,
	};

	public static final int[] attrIdList040 = {
		0x7f040124, 0x7f04036c,
	};

	/**
	 * 119 entries, indexes 0 to 118. The two extra 0x0101 values shift the positions of shared
	 * entries relative to attrIdList038. For example, 0x7f040038 sits at index 27 there and at
	 * index 29 here, so an index valid for one list names a different number in the other.
	 */
	public static final int[] attrIdList041 = {
		0x010100c4, 0x010100d0, 0x010100dc, 0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8, 0x010100f9,
		0x010100fa, 0x0101011f, 0x01010120, 0x0101013f, 0x01010140, 0x010101b5, 0x010101b6, 0x0101031f,
		0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327,
		0x01010328, 0x010103b5, 0x010103b6, 0x010103fa, 0x01010440, 0x7f040038, 0x7f040063, 0x7f040064,
		0x7f040065, 0x7f0400a0, 0x7f040122, 0x7f040170, 0x7f040183, 0x7f0401e5, 0x7f0401e6, 0x7f0401e7,
		0x7f0401e8, 0x7f0401e9, 0x7f0401ea, 0x7f0401eb, 0x7f0401ec, 0x7f0401ed, 0x7f0401ee, 0x7f0401ef,
		0x7f0401f0, 0x7f0401f1, 0x7f0401f3, 0x7f0401f4, 0x7f0401f5, 0x7f0401f6, 0x7f0401f7, 0x7f04026f,
		0x7f040270, 0x7f040271, 0x7f040272, 0x7f040273, 0x7f040274, 0x7f040275, 0x7f040276, 0x7f040277,
		0x7f040278, 0x7f040279, 0x7f04027a, 0x7f04027b, 0x7f04027c, 0x7f04027d, 0x7f04027e, 0x7f04027f,
		0x7f040280, 0x7f040281, 0x7f040282, 0x7f040283, 0x7f040284, 0x7f040285, 0x7f040286, 0x7f040287,
		0x7f040288, 0x7f040289, 0x7f04028a, 0x7f04028b, 0x7f04028c, 0x7f04028d, 0x7f04028e, 0x7f04028f,
		0x7f040290, 0x7f040291, 0x7f040292, 0x7f040293, 0x7f040294, 0x7f040295, 0x7f040296, 0x7f040297,
		0x7f040298, 0x7f04029a, 0x7f04029b, 0x7f04029f, 0x7f0402a0, 0x7f0402a1, 0x7f0402a2, 0x7f0402a3,
		0x7f0402a4, 0x7f040336, 0x7f040337, 0x7f040361, 0x7f040368, 0x7f040485, 0x7f040487,
	};

	public static final int[] attrIdList042 = {
		0x7f04025e, 0x7f0403d7,
	};

	public static final int[] attrIdList043 = {
		0x010100b3, 0x7f04026a, 0x7f04026b, 0x7f04026c, 0x7f040299, 0x7f0402a5, 0x7f0402a6,
	};

	public static final int[] attrIdList044 = {
		0x7f04003f, 0x7f04015c, 0x7f04015d, 0x7f04015e, 0x7f04015f, 0x7f040160, 0x7f040161, 0x7f040163,
		0x7f040164,
	};

	public static final int[] attrIdList045 = {
		0x7f04003d, 0x7f04003e, 0x7f040062, 0x7f0400df, 0x7f040188, 0x7f04020a, 0x7f0403c0, 0x7f040444,
	};

	/**
	 * One entry, 0x7f040197. The same value also appears in attrIdList001, attrIdList011,
	 * attrIdList047, attrIdList049 and several other lists.
	 */
	public static final int[] attrIdList046 = {
		0x7f040197,
	};

	public static final int[] attrIdList047 = {
		0x7f0400d6, 0x7f040197, 0x7f0401bd, 0x7f0401be, 0x7f040217, 0x7f0403ac, 0x7f0403b0,
	};

	public static final int[] attrIdList048 = {
		0x7f040066, 0x7f040067,
	};

	public static final int[] attrIdList049 = {
		0x0101000e, 0x7f040051, 0x7f040052, 0x7f040072, 0x7f040197, 0x7f0401a7, 0x7f0401cc, 0x7f0401cd,
		0x7f040217, 0x7f040223, 0x7f040302, 0x7f040375, 0x7f040387, 0x7f040398, 0x7f0403a0, 0x7f0403ac,
		0x7f04048d,
	};

	/**
	 * Single entry 0x7f040066, equal to the first entry of attrIdList048.
	 */
	public static final int[] attrIdList050 = {
		0x7f040066,
	};

	public static final int[] attrIdList051 = {
		0x7f040253, 0x7f0402b6,
	};

	/**
	 * Seven consecutive values, so index i holds 0x7f0401fa + i; index 6 is 0x7f040200.
	 */
	public static final int[] attrIdList052 = {
		0x7f0401fa, 0x7f0401fb, 0x7f0401fc, 0x7f0401fd, 0x7f0401fe, 0x7f0401ff, 0x7f040200,
	};

	public static final int[] attrIdList053 = {
		0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0401f8, 0x7f040201, 0x7f040202,
		0x7f040203, 0x7f04048c,
	};

	public static final int[] attrIdList054 = {
		0x01010109, 0x01010200, 0x7f040206,
	};

	public static final int[] attrIdList055 = {
		0x01010003, 0x010100d0, 0x010100d1,
	};

	/**
	 * Two entries, the first and last of attrIdList055's three. The value 0x010100d1 therefore
	 * sits at index 1 here and at index 2 there.
	 */
	public static final int[] attrIdList056 = {
		0x01010003, 0x010100d1,
	};

	public static final int[] attrIdList057 = {
		0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
		0x01010510, 0x01010511, 0x01010512, 0x01010513,
	};

	public static final int[] attrIdList058 = {
		0x010101a5, 0x01010514,
	};

	public static final int[] attrIdList059 = {
		0x7f040035, 0x7f040085, 0x7f040134, 0x7f040159, 0x7f040350, 0x7f040388, 0x7f040389, 0x7f04038a,
		0x7f040496,
	};

	/**
	 * Seven entries, identical to indexes 14 to 20 of attrIdList024.
	 */
	public static final int[] attrIdList060 = {
		0x7f0402cd, 0x7f0402ce, 0x7f0402cf, 0x7f040352, 0x7f040354, 0x7f040355, 0x7f040358,
	};

	public static final int[] attrIdList061 = {
		0x0101031f, 0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326,
		0x01010327, 0x01010328, 0x010103fa, 0x01010440, 0x7f04015b, 0x7f040207, 0x7f040336, 0x7f040338,
		0x7f040485, 0x7f040487,
	};

	/**
	 * 20 entries. The first 16 match attrIdList064 position for position, and the two lists differ
	 * only in the last four: this one ends 0x7f040498 to 0x7f04049b, while attrIdList064 runs
	 * 0x7f040497 to 0x7f04049a. Index 16 therefore holds different numbers in the two lists.
	 */
	public static final int[] attrIdList062 = {
		0x0101031f, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328,
		0x010103fa, 0x01010440, 0x7f04015b, 0x7f040207, 0x7f040336, 0x7f040338, 0x7f040485, 0x7f040487,
		0x7f040498, 0x7f040499, 0x7f04049a, 0x7f04049b,
	};

	public static final int[] attrIdList063 = {
		0x7f04015b, 0x7f040183, 0x7f040207, 0x7f04025c, 0x7f040338, 0x7f040361, 0x7f040363, 0x7f040364,
		0x7f040365, 0x7f040366, 0x7f0403ba, 0x7f040485,
	};

	public static final int[] attrIdList064 = {
		0x0101031f, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328,
		0x010103fa, 0x01010440, 0x7f04015b, 0x7f040207, 0x7f040336, 0x7f040338, 0x7f040485, 0x7f040487,
		0x7f040497, 0x7f040498, 0x7f040499, 0x7f04049a,
	};

	public static final int[] attrIdList065 = {
		0x7f040207, 0x7f040338, 0x7f040339, 0x7f04033a, 0x7f040349, 0x7f04034b, 0x7f04034c, 0x7f040489,
		0x7f04048a, 0x7f04048b,
	};

	/**
	 * 75 entries (nine rows of eight plus three), indexes 0 to 74. The long 0x7f04026f to
	 * 0x7f0402a4 stretch also appears in attrIdList038, attrIdList039 and attrIdList041, except
	 * that 0x7f04028e does not occur here.
	 */
	public static final int[] attrIdList066 = {
		0x010100c4, 0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, 0x010103b5,
		0x010103b6, 0x7f040063, 0x7f040064, 0x7f040065, 0x7f0400a0, 0x7f040122, 0x7f04026f, 0x7f040270,
		0x7f040271, 0x7f040272, 0x7f040273, 0x7f040274, 0x7f040275, 0x7f040276, 0x7f040277, 0x7f040278,
		0x7f040279, 0x7f04027a, 0x7f04027b, 0x7f04027c, 0x7f04027d, 0x7f04027e, 0x7f04027f, 0x7f040280,
		0x7f040281, 0x7f040282, 0x7f040283, 0x7f040284, 0x7f040285, 0x7f040286, 0x7f040287, 0x7f040288,
		0x7f040289, 0x7f04028a, 0x7f04028b, 0x7f04028c, 0x7f04028d, 0x7f04028f, 0x7f040290, 0x7f040291,
		0x7f040292, 0x7f040293, 0x7f040294, 0x7f040295, 0x7f040296, 0x7f040297, 0x7f040298, 0x7f04029a,
		0x7f04029b, 0x7f04029f, 0x7f0402a0, 0x7f0402a1, 0x7f0402a2, 0x7f0402a3, 0x7f0402a4, 0x7f040301,
		0x7f040306, 0x7f04030b, 0x7f04030f,
	};

	public static final int[] attrIdList067 = {
		0x010100af, 0x010100c4, 0x01010126, 0x01010127, 0x01010128, 0x7f040175, 0x7f04017d, 0x7f040307,
		0x7f0403ab,
	};

	public static final int[] attrIdList068 = {
		0x010100b3, 0x010100f4, 0x010100f5, 0x01010181,
	};

	public static final int[] attrIdList069 = {
		0x7f040230, 0x7f040234,
	};

	public static final int[] attrIdList070 = {
		0x010102ac, 0x010102ad,
	};

	public static final int[] attrIdList071 = {
		0x7f04004a, 0x7f04004b, 0x7f04004c, 0x7f04004d,
	};

	/**
	 * Six consecutive values, so entry i is 0x7f0402d0 + i; index 5 holds 0x7f0402d5.
	 */
	public static final int[] attrIdList072 = {
		0x7f0402d0, 0x7f0402d1, 0x7f0402d2, 0x7f0402d3, 0x7f0402d4, 0x7f0402d5,
	};

	public static final int[] attrIdList073 = {
		0x01010220, 0x0101048c, 0x7f0403b3, 0x7f0403b4, 0x7f0403b5, 0x7f0403b6,
	};

	public static final int[] attrIdList074 = {
		0x010100d4, 0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x010101e5, 0x7f040051, 0x7f040052,
		0x7f04013d, 0x7f040197, 0x7f040224, 0x7f040226, 0x7f040227, 0x7f040228, 0x7f04022a, 0x7f04022b,
		0x7f040387, 0x7f040398, 0x7f0403a0, 0x7f0403da, 0x7f0403db, 0x7f04046b,
	};

	public static final int[] attrIdList075 = {
		0x0101000e, 0x7f0400a5, 0x7f040396, 0x7f0403b9,
	};

	public static final int[] attrIdList076 = {
		0x0101020d, 0x7f040165, 0x7f040166, 0x7f040167, 0x7f040168, 0x7f040345, 0x7f04037c, 0x7f0404a6,
		0x7f0404a7, 0x7f0404a8,
	};

	public static final int[] attrIdList077 = {
		0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x7f040240, 0x7f04024c, 0x7f04024d, 0x7f040254,
		0x7f040255, 0x7f040259,
	};

	public static final int[] attrIdList078 = {
		0x010101e5, 0x7f04009a, 0x7f0400a7, 0x7f0400a9, 0x7f0400aa, 0x7f0400ab, 0x7f0400ac, 0x7f040387,
		0x7f040398, 0x7f0403a0, 0x7f0403d1, 0x7f0403da, 0x7f0403db,
	};

	public static final int[] attrIdList079 = {
		0x01010107, 0x7f04008b, 0x7f04008d, 0x7f04008f, 0x7f040090, 0x7f040095, 0x7f04009f, 0x7f0400ae,
		0x7f0401a8, 0x7f0401af, 0x7f04048f,
	};

	public static final int[] attrIdList080 = {
		0x7f0403d2, 0x7f0403d3,
	};

	public static final int[] attrIdList081 = {
		0x7f040176, 0x7f04017b, 0x7f04017c, 0x7f04017e, 0x7f040264,
	};

	public static final int[] attrIdList082 = {
		0x7f040095, 0x7f04048f,
	};

	/**
	 * Two entries, 0x7f040398 then 0x7f0403a0. The same adjacent pair recurs inside many longer
	 * lists, attrIdList024, attrIdList029, attrIdList049 and attrIdList132 among them.
	 */
	public static final int[] attrIdList083 = {
		0x7f040398, 0x7f0403a0,
	};

	public static final int[] attrIdList084 = {
		0x7f040447, 0x7f040448, 0x7f040449, 0x7f04047d, 0x7f04047e, 0x7f04047f,
	};

	/**
	 * Three entries that differ from attrIdList086 only at index 0 (0x010104b6 here, 0x01010034
	 * there); indexes 1 and 2 match.
	 */
	public static final int[] attrIdList085 = {
		0x010104b6, 0x0101057f, 0x7f0402b5,
	};

	public static final int[] attrIdList086 = {
		0x01010034, 0x0101057f, 0x7f0402b5,
	};

	public static final int[] attrIdList087 = {
		0x7f0400ca, 0x7f04025d,
	};

	public static final int[] attrIdList088 = {
		0x7f0402c8, 0x7f0402ca, 0x7f04033f, 0x7f0403e3, 0x7f04045d,
	};

	public static final int[] attrIdList089 = {
		0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df, 0x010101e0,
	};

	public static final int[] attrIdList090 = {
		0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194, 0x010101de, 0x010101df, 0x010101e1,
		0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5, 0x0101026f, 0x7f040010, 0x7f040024, 0x7f040026,
		0x7f040034, 0x7f040125, 0x7f04022a, 0x7f04022b, 0x7f040347, 0x7f0403a6, 0x7f040473,
	};

	public static final int[] attrIdList091 = {
		0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 0x0101012f, 0x01010130, 0x01010131, 0x7f040374,
		0x7f0403dc,
	};

	public static final int[] attrIdList092 = {
		0x7f040310, 0x7f040311, 0x7f040312, 0x7f040313, 0x7f040314, 0x7f040315,
	};

	public static final int[] attrIdList093 = {
		0x7f040038, 0x7f040183, 0x7f040335, 0x7f040337, 0x7f040361, 0x7f040485,
	};

	public static final int[] attrIdList094 = {
		0x7f04034a, 0x7f04034d,
	};

	public static final int[] attrIdList095 = {
		0x7f04003b, 0x7f04015a, 0x7f040266, 0x7f040316, 0x7f040336, 0x7f0403ad,
	};

	public static final int[] attrIdList096 = {
		0x7f040169, 0x7f040267,
	};

	public static final int[] attrIdList097 = {
		0x7f04040d, 0x7f04040e, 0x7f04040f,
	};

	public static final int[] attrIdList098 = {
		0x01010155, 0x01010159, 0x010101a5, 0x7f0402cc, 0x7f040398,
	};

	public static final int[] attrIdList099 = {
		0x7f040051, 0x7f040197, 0x7f04023e, 0x7f04023f, 0x7f040244, 0x7f040245, 0x7f040249, 0x7f04024a,
		0x7f04024b, 0x7f040257, 0x7f040258, 0x7f040259, 0x7f040262, 0x7f040308,
	};

	public static final int[] attrIdList100 = {
		0x7f040210, 0x7f040247, 0x7f04030a, 0x7f040352, 0x7f040358,
	};

	public static final int[] attrIdList101 = {
		0x010100b3, 0x010100d4, 0x010100dd, 0x0101011f, 0x7f040075, 0x7f04017b, 0x7f04017c, 0x7f04018e,
		0x7f040197, 0x7f040210, 0x7f04023f, 0x7f040241, 0x7f040243, 0x7f040244, 0x7f040245, 0x7f040246,
		0x7f04024b, 0x7f04024c, 0x7f04024d, 0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251, 0x7f040252,
		0x7f040256, 0x7f040259, 0x7f04025a, 0x7f040308, 0x7f040398, 0x7f0403a0, 0x7f0403dd, 0x7f0403de,
		0x7f0403df, 0x7f0403e0, 0x7f040474,
	};

	public static final int[] attrIdList102 = {
		0x7f0400c7, 0x7f04040c,
	};

	public static final int[] attrIdList103 = {
		0x7f040180, 0x7f040181, 0x7f040182, 0x7f0402b4, 0x7f0402fd, 0x7f040305, 0x7f04033b, 0x7f040343,
		0x7f04034e, 0x7f040475, 0x7f040476, 0x7f040477,
	};

	public static final int[] attrIdList104 = {
		0x01010176, 0x010102c9, 0x7f04034f,
	};

	public static final int[] attrIdList105 = {
		0x7f0403ce,
	};

	public static final int[] attrIdList106 = {
		0x010100dc, 0x0101031f, 0x7f04028e, 0x7f040336, 0x7f040494,
	};

	/**
	 * One entry, 0x7f0402ec, which is also the middle entry of attrIdList033.
	 */
	public static final int[] attrIdList107 = {
		0x7f0402ec,
	};

	public static final int[] attrIdList108 = {
		0x7f04030d, 0x7f040490,
	};

	public static final int[] attrIdList109 = {
		0x7f040351, 0x7f040357,
	};

	/**
	 * 12 entries: three 0x0101 values, then nine 0x7f04 values, of which 0x7f0401ce to 0x7f0401d2
	 * run consecutively at indexes 3 to 7.
	 */
	public static final int[] attrIdList110 = {
		0x010100c4, 0x010100eb, 0x010100f1, 0x7f0401ce, 0x7f0401cf, 0x7f0401d0, 0x7f0401d1, 0x7f0401d2,
		0x7f040268, 0x7f040386, 0x7f0403bf, 0x7f0403c5,
	};

	public static final int[] attrIdList111 = {
		0x7f040238,
	};

	public static final int[] attrIdList112 = {
		0x7f04006d,
	};

	public static final int[] attrIdList113 = {
		0x01010034, 0x0101014f, 0x01010150, 0x7f04016a, 0x7f04016c, 0x7f040197, 0x7f040205, 0x7f040218,
		0x7f04033f, 0x7f0403da, 0x7f0403db, 0x7f04045b,
	};

	public static final int[] attrIdList114 = {
		0x01010034, 0x010100da, 0x0101011f, 0x0101014f, 0x01010150, 0x01010220, 0x01010264, 0x7f040036,
		0x7f040037, 0x7f040041, 0x7f0400cc, 0x7f04011d, 0x7f04016b, 0x7f04020d, 0x7f040210, 0x7f040218,
		0x7f04022c, 0x7f040265, 0x7f040378, 0x7f040379, 0x7f04038f, 0x7f040390, 0x7f040391, 0x7f0403e1,
		0x7f0403ea, 0x7f04048e, 0x7f040495,
	};

	/**
	 * Ten entries starting at 0x7f040138. 0x7f04013d does not occur, so indexes 0 to 4 hold
	 * 0x7f040138 + i, and from index 5 each entry is one higher; index 5 holds 0x7f04013e.
	 */
	public static final int[] attrIdList115 = {
		0x7f040138, 0x7f040139, 0x7f04013a, 0x7f04013b, 0x7f04013c, 0x7f04013e, 0x7f04013f, 0x7f040140,
		0x7f040141, 0x7f040142,
	};

	public static final int[] attrIdList116 = {
		0x7f04012c, 0x7f04012d, 0x7f04012e, 0x7f04012f, 0x7f040130, 0x7f040131, 0x7f040132, 0x7f040398,
		0x7f0403a0, 0x7f0403da, 0x7f0403db,
	};

	public static final int[] attrIdList117 = {
		0x0101011f, 0x01010120, 0x01010440, 0x7f040051, 0x7f040068, 0x7f040137, 0x7f040398, 0x7f0403a0,
	};

	public static final int[] attrIdList118 = {
		0x0101000e, 0x01010024, 0x01010146, 0x010102de, 0x010102df, 0x7f04020e, 0x7f04020f, 0x7f040260,
		0x7f040261, 0x7f04030e, 0x7f040445, 0x7f040446, 0x7f04044a, 0x7f04044b, 0x7f04044c, 0x7f040450,
		0x7f040451, 0x7f040452, 0x7f040456, 0x7f040457, 0x7f040458, 0x7f040479, 0x7f04047a, 0x7f04047b,
		0x7f040480,
	};

	public static final int[] attrIdList119 = {
		0x7f0403bc, 0x7f0403bd, 0x7f0403be,
	};

	public static final int[] attrIdList120 = {
		0x0101011f, 0x7f040025, 0x7f040039, 0x7f04004e, 0x7f040051, 0x7f040052, 0x7f040197, 0x7f0402fe,
		0x7f040398, 0x7f0403a0,
	};

	public static final int[] attrIdList121 = {
		0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 0x7f04036f,
	};

	public static final int[] attrIdList122 = {
		0x010100d0, 0x7f040123,
	};

	/**
	 * Matches attrIdList008 entry for entry. Nothing in the class ties the two together, so a
	 * change to one must be repeated by hand to keep them equal.
	 */
	public static final int[] attrIdList123 = {
		0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d,
	};

	public static final int[] attrIdList124 = {
		0x01010199,
	};

	public static final int[] attrIdList125 = {
		0x7f04016d,
	};

	public static final int[] attrIdList126 = {
		0x01010124, 0x01010125, 0x01010142, 0x7f0403ae, 0x7f0403c3, 0x7f0403eb, 0x7f0403ec, 0x7f0403ee,
		0x7f04044d, 0x7f04044e, 0x7f04044f, 0x7f040478, 0x7f040482, 0x7f040483,
	};

	/**
	 * Single entry 0x7f04048f, which is also the last entry of both attrIdList079 and
	 * attrIdList082.
	 */
	public static final int[] attrIdList127 = {
		0x7f04048f,
	};

	public static final int[] attrIdList128 = {
		0x01010002, 0x010100f2, 0x0101014f,
	};

	/**
	 * 27 entries starting at 0x7f0403ef. 0x7f040405 and 0x7f040408 do not occur, so entry i equals
	 * 0x7f0403ef + i only for i up to 21; index 22 holds 0x7f040406.
	 */
	public static final int[] attrIdList129 = {
		0x7f0403ef, 0x7f0403f0, 0x7f0403f1, 0x7f0403f2, 0x7f0403f3, 0x7f0403f4, 0x7f0403f5, 0x7f0403f6,
		0x7f0403f7, 0x7f0403f8, 0x7f0403f9, 0x7f0403fa, 0x7f0403fb, 0x7f0403fc, 0x7f0403fd, 0x7f0403fe,
		0x7f0403ff, 0x7f040400, 0x7f040401, 0x7f040402, 0x7f040403, 0x7f040404, 0x7f040406, 0x7f040407,
		0x7f040409, 0x7f04040a, 0x7f04040b,
	};

	/**
	 * 16 entries: twelve 0x0101 values, then four 0x7f04 values, so index 12 holds 0x7f0401f9, the
	 * first with the 0x7f04 prefix.
	 */
	public static final int[] attrIdList130 = {
		0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009a, 0x0101009b, 0x01010161, 0x01010162,
		0x01010163, 0x01010164, 0x010103ac, 0x01010585, 0x7f0401f9, 0x7f040202, 0x7f040410, 0x7f040441,
	};

	public static final int[] attrIdList131 = {
		0x7f04043c,
	};

	/**
	 * 72 entries in nine full rows, indexes 0 to 71. Seven 0x0101 values come first, so the first
	 * 0x7f04 value, 0x7f04007a, is at index 7.
	 */
	public static final int[] attrIdList132 = {
		0x0101000e, 0x0101009a, 0x0101011f, 0x0101013f, 0x01010150, 0x01010157, 0x0101015a, 0x7f04007a,
		0x7f04007b, 0x7f04007c, 0x7f04007d, 0x7f04007e, 0x7f04007f, 0x7f040080, 0x7f040081, 0x7f040082,
		0x7f040083, 0x7f040084, 0x7f040143, 0x7f040144, 0x7f040145, 0x7f040146, 0x7f040147, 0x7f040148,
		0x7f04019d, 0x7f04019e, 0x7f04019f, 0x7f0401a0, 0x7f0401a1, 0x7f0401a2, 0x7f0401a3, 0x7f0401a4,
		0x7f0401a9, 0x7f0401aa, 0x7f0401ab, 0x7f0401ac, 0x7f0401ad, 0x7f0401ae, 0x7f0401b0, 0x7f0401b1,
		0x7f0401b4, 0x7f040212, 0x7f040213, 0x7f040214, 0x7f040215, 0x7f04021b, 0x7f04021c, 0x7f04021d,
		0x7f04021e, 0x7f04035c, 0x7f04035d, 0x7f04035e, 0x7f04035f, 0x7f040360, 0x7f040369, 0x7f04036a,
		0x7f04036b, 0x7f040371, 0x7f040372, 0x7f040373, 0x7f040398, 0x7f0403a0, 0x7f0403c7, 0x7f0403c8,
		0x7f0403c9, 0x7f0403ca, 0x7f0403cb, 0x7f0403cc, 0x7f0403cd, 0x7f0403e7, 0x7f0403e8, 0x7f0403e9,
	};

	public static final int[] attrIdList133 = {
		0x01010034, 0x7f0401a5, 0x7f0401a6,
	};

	/**
	 * 30 entries. Six of them, 0x7f040126 to 0x7f04012b, are consecutive at indexes 5 to 10, and
	 * the same six appear in attrIdList001 at indexes 3 to 8.
	 */
	public static final int[] attrIdList134 = {
		0x010100af, 0x01010140, 0x7f04008c, 0x7f0400d4, 0x7f0400d5, 0x7f040126, 0x7f040127, 0x7f040128,
		0x7f040129, 0x7f04012a, 0x7f04012b, 0x7f0402c7, 0x7f0402c9, 0x7f0402ff, 0x7f040308, 0x7f04033d,
		0x7f04033e, 0x7f04036f, 0x7f0403e2, 0x7f0403e4, 0x7f0403e5, 0x7f04045c, 0x7f040460, 0x7f040461,
		0x7f040462, 0x7f040463, 0x7f040464, 0x7f040465, 0x7f040467, 0x7f040468,
	};

	public static final int[] attrIdList135 = {
		0x01010034, 0x01010098, 0x010100d5, 0x010100f6, 0x0101013f, 0x01010140, 0x0101014f, 0x7f040051,
	};

	/**
	 * Eleven entries: 0x01010320 to 0x01010328, then 0x010103fa and 0x01010440. The same eleven
	 * sit in order at indexes 1 to 11 of attrIdList061.
	 */
	public static final int[] attrIdList136 = {
		0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327,
		0x01010328, 0x010103fa, 0x01010440,
	};

	public static final int[] attrIdList137 = {
		0x010100d0, 0x7f040047, 0x7f040120, 0x7f040121, 0x7f040192, 0x7f040267, 0x7f040333, 0x7f040361,
		0x7f0403c6, 0x7f040484, 0x7f040486,
	};

	public static final int[] attrIdList138 = {
		0x7f040123, 0x7f040381, 0x7f040382, 0x7f040383, 0x7f040384,
	};

	public static final int[] attrIdList139 = {
		0x01010000, 0x010100da, 0x7f040353, 0x7f040356, 0x7f040443,
	};

	public static final int[] attrIdList140 = {
		0x010100d4, 0x7f040051, 0x7f040052,
	};

	/**
	 * Single entry 0x010100c4, which is also the first entry of attrIdList038, attrIdList039,
	 * attrIdList041 and attrIdList066.
	 */
	public static final int[] attrIdList141 = {
		0x010100c4,
	};

	/**
	 * Last array, with three entries. 0x010100d0 at index 0 is also the first entry of
	 * attrIdList122 and attrIdList137.
	 */
	public static final int[] attrIdList142 = {
		0x010100d0, 0x010100f2, 0x010100f3,
	};

}
