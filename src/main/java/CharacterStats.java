/**
 * Holds ten short stat values; copy builds a new instance with each field set from this one, so
 * later changes to either object leave the other unchanged.
 */
class CharacterStats {
   short statC;
   short statF;
   short statB;
   short statG;
   short statH;
   short statE;
   short statA;
   short statD;
   short statJ;
   short statI;

  CharacterStats() {

  }



   CharacterStats copy() {
      CharacterStats stats = new CharacterStats();

      stats.statC = statC;
      stats.statF = statF;
      stats.statB = statB;
      stats.statG = statG;
      stats.statH = statH;
      stats.statE = statE;
      stats.statA = statA;
      stats.statD = statD;
      stats.statJ = statJ;
      stats.statI = statI;

      return stats;
  }
}
