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
    public int compareTo(PeerScore object2) {
        // Returns 1 when the other score is higher and -1 when it is lower, so sorting puts the
        // highest score first.
        if (object2.score == this.score) return 0;
        else {
            // Check if peer 2's score is higher than the score of our peer 1 (this)
            if ((object2.score - this.score) > 0) {
                return 1;
            } else {
                return -1;
            }
        }
    }

}
