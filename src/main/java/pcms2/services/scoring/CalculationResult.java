package pcms2.services.scoring;

/**
 * Scores by category, such as solved problems or penalty.
 */
public interface CalculationResult
{
    /**
     * A category outside getCategories has no score and raises UnknownCategoryException.
     */
    int getCategoryScore(String category);

    String[] getCategories();


    class UnknownCategoryException
            extends RuntimeException
    {
        public UnknownCategoryException(String category)
        {
            super("Unknown category: " + category);
        }
    }
}
