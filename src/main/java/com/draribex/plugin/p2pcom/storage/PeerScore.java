package com.draribex.plugin.p2pcom.storage;

@SuppressWarnings("unused")
class PeerScore implements Comparable<PeerScore> {
    public int posScore;
    public double score;
    public int stScore;
    public int networkScore;
    public int buffScore;
    public int ressourceScore;

    public PeerScore() {
        posScore = -999;
        score = -999;
    }

    @Override
    public int compareTo(PeerScore other) {
        // Returns 1 when the other score is higher and -1 when it is lower, so sorting puts the
        // highest score first.
        if (other.score == this.score) return 0;
        else {
            // Check if the other peer's score is higher than the score of this peer
            if ((other.score - this.score) > 0) {
                return 1;
            } else {
                return -1;
            }
        }
    }

}
