/*
 * Decides whether a hole's green was reached in regulation, meaning by stroke par minus 2, from
 * either ball positions or precomputed stroke counts.
 */
package es.ixvevio.golfplayer;

import java.util.List;

public final class GreenInRegulation {
    private GreenInRegulation() {}
    public enum Status { HIT, MISS, PENDING, UNKNOWN_PAR, UNKNOWN_GREEN, NOT_PLAYED }
    public static final class Result {
        public final Status status; public final int firstGreenStroke;
        Result(Status status, int firstGreenStroke){this.status=status;this.firstGreenStroke=firstGreenStroke;}
        /**
         * Only HIT and MISS are final verdicts.
         */
        public boolean evaluated(){return status==Status.HIT||status==Status.MISS;}
    }
    public static Result evaluate(int par, List<double[]> green, List<double[]> ballPositions, boolean completed) {
        // first is the 1-based stroke of the first position the green covers, and 0 when no
        // position is covered or there is no green.
        int first=0; if(green!=null)for(int i=0;i<ballPositions.size();i++)if(covers(ballPositions.get(i),green)){first=i+1;break;}
        return fromScore(par,green!=null&&green.size()>=3,ballPositions.size(),ballPositions.size(),first,completed);
    }
    public static Result fromScore(int par,boolean mappedGreen,int entryStrokes,int effectiveStrokes,int firstGreenStroke,boolean completed){
        // Checks run in order. For par 4 from evaluate, a first green stroke of 2 is HIT and one
        // of 3 is MISS. With one stroke and no green yet, the hole is PENDING unless completed.
        if(entryStrokes==0)return new Result(Status.NOT_PLAYED,0);if(par<3||par>6)return new Result(Status.UNKNOWN_PAR,0);if(!mappedGreen)return new Result(Status.UNKNOWN_GREEN,0);if(firstGreenStroke>0&&firstGreenStroke<=par-2)return new Result(Status.HIT,firstGreenStroke);if(effectiveStrokes>=par-2||completed)return new Result(Status.MISS,firstGreenStroke);return new Result(Status.PENDING,firstGreenStroke);
    }
    // Un punto sobre el borde del green también cuenta como dentro.
    public static boolean covers(double[] point,List<double[]> green){if(!CourseMath.valid(point))return false;if(CourseMath.inside(point,green))return true;for(int i=0;i<green.size();i++)if(CourseMath.segment(point,green.get(i),green.get((i+1)%green.size()))<=1e-10)return true;return false;}
}
