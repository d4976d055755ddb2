package unnamed;

/**
 * A token with a kind and its string image.
 */
public final class Token
{
	/**
	 * The kind.
	 */
	public int kind;

	/**
	 * Never assigned by the shown constructors, so they stay 0.
	 */
	public int beginLine,beginColumn;

	/**
	 * The string image of the token.
	 */
	public String image;

	/**
	 * A reference to the next token.
	 */
	public Token next;

	/**
	 * Bits 1 through 6 are set, giving the value 126.
	 */
	int precedence = (1<<1)|(1<<2)|(1<<3)|(1<<4)|(1<<5)|(1<<6);

	/**
	 * Constructs a new token for the specified kind and image and
	 * prints the image.
	 */
	public Token(int kind, String image)
	{
		this.kind = kind;
		this.image = image;
		// Every token construction writes its image to standard output.
		System.out.println(image);
	}

	/**
	 * Constructs an empty token and prints a notice.
	 */
	public Token() 
	{
		System.out.println("new null token");
	}
}
