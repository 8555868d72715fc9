package pcms2.services.client;

/**
 * A problem as the client shows it, with the languages it may be solved in.
 */
public class ProblemInformation
{
    public final String id;

    public final String alias;

    public final String name;

    public final int submitMethod;

    public final LanguageInformation[] languages;


    /**
     * The last argument is not kept.
     */
    public ProblemInformation(String alias, String id, String name, int submitMethod, LanguageInformation[] languages, Object unused)
    {
        // The constructor takes alias before id, which is the reverse of the field order.
        this.alias = alias;
        this.id = id;
        this.name = name;
        this.submitMethod = submitMethod;
        this.languages = languages;
    }
}
