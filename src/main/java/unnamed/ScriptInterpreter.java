/*
 * Runs section-based bytecode scripts: load reads every section into a byte array plus a table of
 * instruction start offsets, selectSection picks one, and execute runs instructions each frame
 * until one yields, delays or ends the section. All interpreter state is static, shared by every
 * instance: state 0 runs, 1 is stopped and 2 counts down a delay. Opcodes not handled here go to
 * the character rig or the board scene, which read their operands through the public read methods.
 */
package unnamed;

import java.io.DataInputStream;

final class ScriptInterpreter
{
	/**
	 * Highest opcode number.
	 */
	private static int opcodeCount = 41;

	private static CharacterRig host;

	private static BoardScene handler;

	private static int state = 1;

	/**
	 * Byte size of each opcode including the opcode byte, indexed by opcode; for example opcode 0
	 * is one byte plus a four-byte delay read by readInt.
	 */
	private static int[] opcodeLengths = new int[] { 5, 1, 5, 2, 1, 2, 1, 6, 2, 5, 2, 2, 3, 6, 9, 5, 5, 17, 5, 17, 17, 2, 1, 2, 11, 2, 9, 5, 10, 10, 6, 9, 6, 5, 7, 7, 7, 14, 9, 7, 3, 10 };

	/**
	 * For each section, the code offset where each instruction starts; position indexes this
	 * table.
	 */
	private static short[][] offsets;

	private static byte[][] code;

	private static int currentSection = -1;

	private static int position = -1;

	/**
	 * Next operand byte in the current section; readOpcode and advance set it just past an opcode
	 * byte.
	 */
	private static int bytePos = 1;

	private static int[] registers = new int[6];

	private static int waitCount = 0;


	ScriptInterpreter (CharacterRig character, BoardScene handler)
	{
		host = character;
		ScriptInterpreter.handler = handler;
	}


	public static final void load (DataInputStream is)
	{
		try
		{
			code = new byte[is.readByte()][];
			offsets = new short[code.length][];

			for (int i = 0; i < code.length; i++)
			{
				// jump table size / code size
				int jtsize = 0, csize = 0;
				// Each section begins with one instruction count per opcode, giving both the table
				// size and the byte size; for example three opcode 7 instructions add 3 entries
				// and 18 bytes.
				for (int j = 0; j <= opcodeCount; j++)
				{
					int count = is.readInt();
					jtsize += count;
					csize += count * opcodeLengths[j];
				}
				offsets[i] = new short[jtsize];
				code[i] = new byte[csize];

				int k = 0;
				// Instructions are then copied one at a time, recording each start offset, until
				// the computed byte size is filled.
				for (short offset = 0; offset < csize; k++)
				{
					// opcode
					int op = is.readByte();
					offsets[i][k] = offset;
					code[i][offset++] = (byte)op;

					for (int j = 0, size = opcodeLengths[op] - 1; j < size; j++) code[i][offset++] = is.readByte();
				}
			}

			is.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	static void selectSection (int sectionNum)
	{
		state = 0;
		currentSection = sectionNum;
		position = 0;
		bytePos = 0;
	}


	static void stop ()
	{
		state = 1;
		position = -1;
	}


	/**
	 * Script reading API
	 */
	public static int readByte ()
	{
		return code[currentSection][bytePos++] & 0xFF;
	}


	public static int readShort ()
	{
		// Operands are big-endian; bytes 0x01 0x02 give 258.
		return ((code[currentSection][bytePos++] & 0xFF) << 8) + (code[currentSection][bytePos++] & 0xFF);
	}


	public static int readInt ()
	{
		return ((code[currentSection][bytePos++] & 0xFF) << 24) + ((code[currentSection][bytePos++] & 0xFF) << 16) + ((code[currentSection][bytePos++] & 0xFF) << 8) + (code[currentSection][bytePos++] & 0xFF);
	}


	/**
	 * Get current opcode.
	 * @return Current opcode value.
	 */
	private static int readOpcode ()
	{
		int opcode = -1;

		if (position != -1)
		{
			int offset = offsets[currentSection][position];
			opcode = code[currentSection][offset];
			// Moves operand reading back to just after the opcode byte, so each read of an
			// instruction starts at its first operand.
			bytePos = offset + 1;
		}

		return opcode;
	}


	/**
	 * Forward one position.
	 */
	private static void advance ()
	{
		// Past the last instruction, position becomes -1 so readOpcode returns -1, which execute
		// treats as the end of the script.
		if (++position < offsets[currentSection].length)
		{
			bytePos = offsets[currentSection][position] + 1;
		}
		else
		{
			position = -1;
			bytePos = 1;
		}
	}


	/**
	 * Write data to register at given index.
	 * @param index Register index.
	 * @param data Data to be written.
	 */
	public static void setRegister (int index, int data)
	{
		// Indices beyond the six registers are ignored.
		if (index < registers.length) registers[index] = data;
	}


	final void execute (int delta, CharacterRig character)
	{
		if (currentSection == -1 || state == 1) return;
		if (state == 2)
		{
			// While delayed, a call only subtracts the elapsed time; once the count drops below
			// zero, running resumes on the next call.
			waitCount -= delta;
			if (waitCount < 0)
			{
				state = 0;
				waitCount = 0;
			}

			return;
		}

		int sectionLength = offsets[currentSection].length;
		if (position > sectionLength - 1)
		{
			state = 1;
			position = -1;
			host.onScriptFinished();
			return;
		}

		boolean wait = false;

		// Runs instructions until one sets wait; any instruction that does not jump is followed by
		// advance.
		while (position < sectionLength)
		{
			// default action (next opcode)
			boolean jump = false;

			int opcode = readOpcode();
			switch (opcode)
			{
				case -1:
					state = 1;
					position = -1;
					wait = true;
					// The finished callback reaches the host only when a character is passed.
					if (character != null) host.onScriptFinished();
					break;

				// delay
				case 0:
					state = 2;
					waitCount = readInt();
					wait = true;
					break;

				// yield until next call
				case 1:
					wait = true;
					break;

				// condition (set result register, equal to zero or different than zero)
				case 2:
					int leftReg = readByte();
					int comparison = readByte();
					int rightReg = readByte();
					int resultReg = readByte();
					switch (comparison)
					{
						// ==
						case 0:
							registers[resultReg] = registers[leftReg] == registers[rightReg] ? 1 : 0;
							break;

						// <
						case 1:
							registers[resultReg] = registers[leftReg] < registers[rightReg] ? 1 : 0;
							break;

						// >
						case 2:
							registers[resultReg] = registers[leftReg] > registers[rightReg] ? 1 : 0;
							break;

						// <=
						case 3:
							registers[resultReg] = registers[leftReg] <= registers[rightReg] ? 1 : 0;
							break;

						// >=
						case 4:
							registers[resultReg] = registers[leftReg] >= registers[rightReg] ? 1 : 0;
							break;

						// !=
						case 5:
							registers[resultReg] = registers[leftReg] != registers[rightReg] ? 1 : 0;
							break;
					}

					break;

				// if statement
				case 3:
					// A zero condition skips forward to the first later opcode 4; the advance
					// after the switch then moves past that marker.
					if (registers[readByte()] == 0)
					{
						// jump to next else or endif
						do
						{
							advance();
						}
						while (readOpcode() != 4);
					}

					break;

				// else
				case 4:
					// nothing to do here. this is just a marker
					break;

				// while statement
				case 5:
					// A zero condition skips to the first later opcode 6, and the following
					// advance steps past it, leaving the loop.
					if (registers[readByte()] == 0)
					{
						// jump to next endwhile
						do
						{
							advance();
						}
						while (readOpcode() != 6);
					}

					break;

				// end while
				case 6:
					// Walks back to the nearest earlier opcode 5 and sets jump, so the loop
					// condition is evaluated next instead of advancing.
					do
					{
						// go back before current opcode
						position--;
						bytePos = offsets[currentSection][position] + 1;
					}
					while (readOpcode() != 5);
					jump = true;
					break;

				// set register
				case 7:
					int rindex = readByte();
					int value = readInt();
					registers[rindex] = value;
					break;

				// actions
				default:
					// Other opcodes go to the host when a character is given, else to the board
					// scene, each receiving this interpreter to read operands.
					if (character != null) host.dispatchCommand(opcode, this);
					else handler.onScriptCommand(opcode, this);
			}

			if (!jump) advance();
			if (wait) break;
		}
	}
}
