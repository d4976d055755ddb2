package unnamed;
final class PpmModel {
    PpmModel(RarDecoder d) {}
    boolean init() { return false; }
    int decodeChar() { return -1; }
}
