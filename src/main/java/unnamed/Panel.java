package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One running script: a compiled .s file with its entries, a program counter, the argument stack of
 * the current command, one result slot, the script's variables and the go flag.
 *
 * A command's arguments are pushed left to right, so a handler reads the last script argument
 * first. Reading past the end gives 0, "" or false. Starting an entry runs nothing inside the call:
 * the Panel is scheduled with SceneRegistry and runs in its next reload(). A handler suspends the
 * script by setting the go flag false (under any of its ten names); setting it true lets the
 * script continue in the next reload().
 */
public class Panel
{
	static final int CALL = 0;
	static final int IF = 1;
	static final int GOTO = 2;
	static final int END = 3;
	static final String[] OPS = { "==", "!=", "<", "<=", ">", ">=" };
	static final Integer ZERO = new Integer(0);

	/** Resource path the script was loaded from, e.g. "/npc/elder.s". */
	public String id;
	Drawable handler;
	Op[] code;
	/** Entry name -> Integer index into code. */
	Hashtable entries = new Hashtable();
	/** Entry and label names -> Integer index into code. */
	Hashtable names = new Hashtable();
	int pc;
	Vector stack = new Vector();
	int result;
	Hashtable vars = new Hashtable();
	/** The go flag: false = waiting, true = may run. */
	volatile boolean go;
	/** SceneRegistry pass in which the script was last started or resumed; it runs from the next. */
	volatile int wake;
	boolean running;
	int starts;

	/** One compiled statement. */
	static final class Op
	{
		int kind;
		int line;
		int cmp;
		int jump;
		String prefix;
		String name;
		String var;
		String label;
		Object[] args;
		boolean[] isVar;
	}

	Panel()
	{
	}

	/**
	 * Compiles a script resource. Null for a missing file or a syntax error (logged with file and
	 * line). Every loader name of the code ends here.
	 */
	static Panel load(String path, Drawable handler)
	{
		String text = MapProperties.readText(path);
		if (text == null)
		{
			System.out.println("script " + path + ": not found");
			return null;
		}
		Panel p = new Panel();
		p.id = path;
		p.handler = handler;
		return p.compile(text) ? p : null;
	}

	private boolean compile(String text)
	{
		Vector ops = new Vector();
		int len = text.length();
		int line = 0;
		for (int start = 0; start <= len; )
		{
			int eol = text.indexOf('\n', start);
			if (eol < 0)
			{
				eol = len;
			}
			String lineText = text.substring(start, eol);
			start = eol + 1;
			line++;
			if (lineText.endsWith("\r"))
			{
				lineText = lineText.substring(0, lineText.length() - 1);
			}
			Vector t = tokens(lineText);
			String err = t == null ? "unclosed string" : statement(t, ops, line);
			if (err != null)
			{
				return fail(line, err);
			}
		}
		Op end = new Op();
		end.kind = END;
		end.line = line;
		ops.addElement(end);
		code = new Op[ops.size()];
		ops.copyInto(code);
		for (int i = 0; i < code.length; i++)
		{
			if (code[i].label != null)
			{
				Integer at = (Integer) names.get(code[i].label);
				if (at == null)
				{
					return fail(code[i].line, "no label " + code[i].label);
				}
				code[i].jump = at.intValue();
			}
		}
		return true;
	}

	private boolean fail(int line, String msg)
	{
		System.out.println("script " + id + ":" + line + ": " + msg);
		return false;
	}

	/**
	 * Splits a line into tokens; a string token keeps its opening quote. Null for an unclosed string.
	 */
	private static Vector tokens(String s)
	{
		Vector v = new Vector();
		int n = s.length();
		int i = 0;
		while (i < n)
		{
			char c = s.charAt(i);
			if (c == ' ' || c == '\t')
			{
				i++;
				continue;
			}
			if (c == '#')
			{
				break;
			}
			int j;
			if (c == '"')
			{
				j = s.indexOf('"', i + 1);
				if (j < 0)
				{
					return null;
				}
				v.addElement(s.substring(i, j));
				i = j + 1;
			}
			else
			{
				j = i;
				while (j < n && (c = s.charAt(j)) != ' ' && c != '\t' && c != '#')
				{
					j++;
				}
				v.addElement(s.substring(i, j));
				i = j;
			}
		}
		return v;
	}

	/**
	 * Compiles one line into ops. Returns an error message, or null.
	 */
	private String statement(Vector t, Vector ops, int line)
	{
		int n = t.size();
		if (n == 0)
		{
			return null;
		}
		String word = (String) t.elementAt(0);
		if (word.startsWith("@") || word.startsWith(":"))
		{
			String name = word.substring(1);
			if (n != 1 || name.length() == 0)
			{
				return "bad name " + word;
			}
			if (names.get(name) != null)
			{
				return "duplicate name " + name;
			}
			if (word.charAt(0) == '@' && ops.size() > 0)
			{
				// The previous entry ends here.
				Op end = new Op();
				end.kind = END;
				end.line = line;
				ops.addElement(end);
			}
			Integer at = new Integer(ops.size());
			names.put(name, at);
			if (word.charAt(0) == '@')
			{
				entries.put(name, at);
			}
			return null;
		}
		Op op = new Op();
		op.line = line;
		int first;
		if (word.equals("end"))
		{
			if (n != 1)
			{
				return "bad end";
			}
			op.kind = END;
			first = n;
		}
		else if (word.equals("goto"))
		{
			if (n != 2)
			{
				return "bad goto";
			}
			op.kind = GOTO;
			op.label = (String) t.elementAt(1);
			first = n;
		}
		else if (word.equals("if"))
		{
			if (n != 6 || !"goto".equals(t.elementAt(4)))
			{
				return "bad if";
			}
			op.kind = IF;
			op.cmp = -1;
			for (int i = 0; i < OPS.length; i++)
			{
				if (OPS[i].equals(t.elementAt(2)))
				{
					op.cmp = i;
				}
			}
			if (op.cmp < 0)
			{
				return "bad operator " + t.elementAt(2);
			}
			op.label = (String) t.elementAt(5);
			t.removeElementAt(5);
			t.removeElementAt(4);
			t.removeElementAt(2);
			first = 1;
		}
		else
		{
			int commandAt = 0;
			if (word.startsWith("$"))
			{
				if (n < 3 || word.length() < 2 || !"=".equals(t.elementAt(1)))
				{
					return "bad assignment";
				}
				op.var = word;
				commandAt = 2;
			}
			String command = (String) t.elementAt(commandAt);
			int dot = command.indexOf('.');
			if (dot >= 0)
			{
				op.prefix = command.substring(0, dot);
				command = command.substring(dot + 1);
			}
			if (command.length() == 0 || !isNameStart(command.charAt(0))
					|| (op.prefix != null && (op.prefix.length() == 0 || !isNameStart(op.prefix.charAt(0)))))
			{
				return "unknown statement " + t.elementAt(commandAt);
			}
			op.kind = CALL;
			op.name = command;
			first = commandAt + 1;
		}
		n = t.size() - first;
		op.args = new Object[n];
		op.isVar = new boolean[n];
		for (int i = 0; i < n; i++)
		{
			String a = (String) t.elementAt(first + i);
			if (a.startsWith("\""))
			{
				op.args[i] = a.substring(1);
			}
			else if (a.startsWith("$") && a.length() > 1)
			{
				op.args[i] = a;
				op.isVar[i] = true;
			}
			else if (a.equals("true") || a.equals("false"))
			{
				op.args[i] = a.equals("true") ? new Integer(1) : ZERO;
			}
			else
			{
				try
				{
					op.args[i] = new Integer(Integer.parseInt(a));
				}
				catch (NumberFormatException e)
				{
					return "bad value " + a;
				}
			}
		}
		ops.addElement(op);
		return null;
	}

	private static boolean isNameStart(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
	}

	// Starting an entry: five names, one operation.

	public void run(String entry)
	{
		start(entry);
	}

	public void open(String entry)
	{
		start(entry);
	}

	public void enter(String entry)
	{
		start(entry);
	}

	public void runScript(String entry)
	{
		start(entry);
	}

	public void show(String entry)
	{
		start(entry);
	}

	/**
	 * Sets the program counter to the entry, clears arguments, result and variables and schedules
	 * the script; a running or waiting script restarts there. Nothing runs inside this call.
	 */
	private void start(String entry)
	{
		Integer at = entry == null ? null : (Integer) entries.get(entry);
		if (at == null)
		{
			System.out.println("script " + id + ": no entry " + entry);
			return;
		}
		SceneRegistry registry = SceneRegistry.get();
		pc = at.intValue();
		stack.removeAllElements();
		result = 0;
		vars.clear();
		starts++;
		wake = registry.pass;
		go = true;
		running = true;
		registry.schedule(this);
	}

	// Argument readers: each pops one value, the last script argument first.

	private Object pop()
	{
		int n = stack.size();
		if (n == 0)
		{
			return null;
		}
		Object o = stack.elementAt(n - 1);
		stack.removeElementAt(n - 1);
		return o;
	}

	static int toInt(Object o)
	{
		if (o instanceof Integer)
		{
			return ((Integer) o).intValue();
		}
		if (o == null)
		{
			return 0;
		}
		try
		{
			return Integer.parseInt((String) o);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public int readInt()
	{
		return toInt(pop());
	}

	public int getValue()
	{
		return readInt();
	}

	public String readString()
	{
		Object o = pop();
		return o == null ? "" : o.toString();
	}

	public String getText()
	{
		return readString();
	}

	public boolean readBoolean()
	{
		Object o = pop();
		if (o instanceof Integer)
		{
			return ((Integer) o).intValue() != 0;
		}
		return "true".equals(o);
	}

	public boolean needsConfirm()
	{
		return readBoolean();
	}

	// Result writers: all write the one result slot; the last write wins.

	public void setReturnInt(int v)
	{
		result = v;
	}

	public void writeResult(int v)
	{
		result = v;
	}

	public void pushInt(int v)
	{
		result = v;
	}

	public void writeInt(int v)
	{
		result = v;
	}

	public void setResult(int v)
	{
		result = v;
	}

	public void setReturnBool(boolean b)
	{
		result = b ? 1 : 0;
	}

	public void writeBoolean(boolean b)
	{
		result = b ? 1 : 0;
	}

	public void pushBoolean(boolean b)
	{
		result = b ? 1 : 0;
	}

	public void setFlag(boolean b)
	{
		result = b ? 1 : 0;
	}

	// The go flag under ten names: false = suspend, true = may continue in the next reload().

	private void setGo(boolean b)
	{
		if (b)
		{
			// Only a waiting script resumes; a running, finished or stopped one is left as it is.
			if (go || !running)
			{
				return;
			}
			wake = SceneRegistry.get().pass;
		}
		go = b;
	}

	public void setHold(boolean go)
	{
		setGo(go);
	}

	public void setWaiting(boolean go)
	{
		setGo(go);
	}

	public void setFinished(boolean go)
	{
		setGo(go);
	}

	public void setShown(boolean go)
	{
		setGo(go);
	}

	public void setClosed(boolean go)
	{
		setGo(go);
	}

	public void setCompleted(boolean go)
	{
		setGo(go);
	}

	public void setVisible(boolean go)
	{
		setGo(go);
	}

	public void setActive(boolean go)
	{
		setGo(go);
	}

	public void hide(boolean go)
	{
		setGo(go);
	}

	public void close(boolean go)
	{
		setGo(go);
	}

	/**
	 * Runs statements until a wait, the end, a restart or 1000 statements. False when the script
	 * has finished or was stopped.
	 */
	boolean step()
	{
		SceneRegistry registry = SceneRegistry.get();
		for (int budget = 1000; budget > 0; budget--)
		{
			Op op = code[pc++];
			if (op.kind == END)
			{
				running = false;
				return false;
			}
			if (op.kind == GOTO)
			{
				pc = op.jump;
				continue;
			}
			if (op.kind == IF)
			{
				if (test(op))
				{
					pc = op.jump;
				}
				continue;
			}
			stack.removeAllElements();
			result = 0;
			for (int i = 0; i < op.args.length; i++)
			{
				stack.addElement(value(op, i));
			}
			Drawable h = handler;
			if (op.prefix != null)
			{
				h = registry.lookup(op.prefix);
			}
			if (h == null)
			{
				System.out.println("script " + id + ":" + op.line + ": no handler " + op.prefix);
			}
			else
			{
				int s = starts;
				h.handle(this, op.name);
				if (!running)
				{
					return false;
				}
				if (s != starts)
				{
					return true;
				}
			}
			stack.removeAllElements();
			if (op.var != null)
			{
				vars.put(op.var, new Integer(result));
			}
			if (!go || wake == registry.pass)
			{
				return true;
			}
		}
		return true;
	}

	/**
	 * Ends the script now.
	 */
	void stop()
	{
		running = false;
	}

	boolean isRunning()
	{
		return running;
	}

	private Object value(Op op, int i)
	{
		if (!op.isVar[i])
		{
			return op.args[i];
		}
		Object v = vars.get(op.args[i]);
		return v == null ? ZERO : v;
	}

	private boolean test(Op op)
	{
		Object a = value(op, 0);
		Object b = value(op, 1);
		int c;
		if (op.cmp < 2 && (a instanceof String || b instanceof String))
		{
			c = a.toString().equals(b.toString()) ? 0 : 1;
		}
		else
		{
			int x = toInt(a);
			int y = toInt(b);
			c = x < y ? -1 : (x > y ? 1 : 0);
		}
		switch (op.cmp)
		{
		case 0:
			return c == 0;
		case 1:
			return c != 0;
		case 2:
			return c < 0;
		case 3:
			return c <= 0;
		case 4:
			return c > 0;
		default:
			return c >= 0;
		}
	}
}
