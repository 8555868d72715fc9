/*
 * Stores integer scores by category name in a HashMap, so any category string can be set, and
 * setting the same category again replaces its earlier score.
 */
package pcms2.standings.generator.calc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import pcms2.services.scoring.CalculationResult;

 public class CalculationResultImpl implements CalculationResult, Serializable {
    
    private final Map data = new HashMap();
    
    public void setCategoryScore(String category, int score) {
        data.put(category, new Integer(score));
    }
    
    public int getCategoryScore(String category) {
        Integer i = (Integer) data.get(category);
        // A category that was never set raises UnknownCategoryException instead of returning zero.
        if (i == null) 
            throw new CalculationResult.UnknownCategoryException(category);
        return i.intValue();
    }
    
    public String[] getCategories() {
        return (String[]) data.keySet().toArray(new String[data.keySet().size()]);
    }
    
}
