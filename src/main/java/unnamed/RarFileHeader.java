package unnamed;

public final class RarFileHeader extends RarHeader
{
  public byte unpackVersion;
  public short headerSize;

  public final String toString()
  {
    return name;
  }

  /**
   * Bit 0x10 marks a solid entry, which continues from the entries before it.
   */
  public final boolean isSolid() {
    return (flags & 0x10) != 0;
  }

  public final boolean hasDirectoryFlag() {
    // True only when all three bits of 0xE0 are set.
    return (flags & 0xE0) == 224;
  }
}
