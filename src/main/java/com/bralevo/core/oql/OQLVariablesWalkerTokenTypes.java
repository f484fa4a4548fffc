/*
 * Integer type codes for the tokens and tree nodes of an OQL grammar: punctuation and operators,
 * literal kinds, lexer rules such as Identifier and WhiteSpace, a few node kinds, and keywords
 * named LITERAL_ followed by their spelling. Interface constants are compile-time constants that
 * get copied into the classes that use them. Changing a value therefore means recompiling every
 * user. The codes are distinct, but they do not form a dense range.
 */
package com.bralevo.core.oql;

public interface OQLVariablesWalkerTokenTypes {
	/**
	 * EOF is 1 and NULL_TREE_LOOKAHEAD is 3. No constant takes the value 2.
	 */
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int TOK_TIMESTAMP_LITERAL = 4;
	int TOK_ORDER_BY = 5;
	int NameFirstCharacter = 6;
	int NameCharacter = 7;
	int TOK_RPAREN = 8;
	int TOK_LPAREN = 9;
	int TOK_COMMA = 10;
	int TOK_SEMIC = 11;
	int TOK_DOTDOT = 12;
	int TOK_COLON = 13;
	int TOK_INDIRECT = 14;
	int TOK_EQ = 15;
	int TOK_PLUS = 16;
	int TOK_MINUS = 17;
	int TOK_SLASH = 18;
	int TOK_STAR = 19;
	int TOK_LE = 20;
	int TOK_GE = 21;
	int TOK_NE = 22;
	int TOK_NE_2 = 23;
	int TOK_LT = 24;
	int TOK_GT = 25;
	int TOK_LBRACK = 26;
	int TOK_RBRACK = 27;
	int TOK_DOLLAR = 28;
	int TOK_AND = 29;
	int TOK_AND_2 = 30;
	int TOK_OR = 31;
	int TOK_OR_2 = 32;
	int TOK_NOT = 33;
	int TOK_ABS = 34;
	int TOK_UNSIGNED_INTEGER = 35;
	int TOK_APPROXIMATE_NUMERIC_LITERAL = 36;
	int TOK_EXACT_NUMERIC_LITERAL = 37;
	int TOK_DATE_LITERAL = 38;
	int TOK_TIME_LITERAL = 39;
	int CharLiteral = 40;
	int StringLiteral = 41;
	int Identifier = 42;
	int DereferenceIdentifier = 43;
	int WhiteSpace = 44;
	int NewLine = 45;
	int CommentLine = 46;
	int MultiLineComment = 47;
	/**
	 * These six codes carry neither the TOK_ nor the LITERAL_ prefix, and they sit between the
	 * lexer rules and the keywords.
	 */
	int ITERATOR_DEFINITION = 48;
	int TYPE_CAST = 49;
	int FOR_ALL = 50;
	int EXISTS = 51;
	int COMPARISON_MODIFICATOR = 52;
	int GROUP_BY = 53;
	int LITERAL_import = 54;
	int LITERAL_define = 55;
	int LITERAL_extent = 56;
	int LITERAL_for = 57;
	int TOK_DOT = 58;
	int LITERAL_as = 59;
	int LITERAL_query = 60;
	int LITERAL_undefine = 61;
	int LITERAL_select = 62;
	int LITERAL_distinct = 63;
	int LITERAL_from = 64;
	int LITERAL_in = 65;
	int LITERAL_where = 66;
	int LITERAL_group = 67;
	int LITERAL_by = 68;
	int LITERAL_having = 69;
	int LITERAL_asc = 70;
	int LITERAL_desc = 71;
	/**
	 * TOK_ORELSE and TOK_ANDTHEN are interleaved with the keyword codes rather than grouped with
	 * the other TOK_ operators.
	 */
	int TOK_ORELSE = 72;
	int LITERAL_all = 73;
	int LITERAL_forall = 74;
	int LITERAL_exists = 75;
	int TOK_ANDTHEN = 76;
	int LITERAL_any = 77;
	int LITERAL_some = 78;
	int LITERAL_like = 79;
	/**
	 * No constant uses 80, so a switch over these codes must not assume that every value from 1 to
	 * 121 exists.
	 */
	int LITERAL_union = 81;
	int LITERAL_except = 82;
	int LITERAL_mod = 83;
	int LITERAL_intersect = 84;
	int LITERAL_listtoset = 85;
	int LITERAL_element = 86;
	int LITERAL_flatten = 87;
	int LITERAL_first = 88;
	int LITERAL_last = 89;
	int LITERAL_unique = 90;
	int LITERAL_sum = 91;
	int LITERAL_min = 92;
	int LITERAL_max = 93;
	int LITERAL_avg = 94;
	int LITERAL_count = 95;
	int LITERAL_is_undefined = 96;
	int LITERAL_is_defined = 97;
	int LITERAL_struct = 98;
	int LITERAL_array = 99;
	int LITERAL_set = 100;
	int LITERAL_bag = 101;
	int LITERAL_list = 102;
	int LITERAL_unsigned = 103;
	int LITERAL_short = 104;
	int LITERAL_long = 105;
	int LITERAL_float = 106;
	int LITERAL_double = 107;
	int LITERAL_char = 108;
	int LITERAL_string = 109;
	int LITERAL_boolean = 110;
	int LITERAL_octet = 111;
	int LITERAL_enum = 112;
	int LITERAL_date = 113;
	int LITERAL_time = 114;
	int LITERAL_interval = 115;
	int LITERAL_timestamp = 116;
	int LITERAL_dictionary = 117;
	int LITERAL_nil = 118;
	int LITERAL_undefined = 119;
	int LITERAL_true = 120;
	int LITERAL_false = 121;
}
