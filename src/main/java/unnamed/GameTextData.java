package unnamed;

/**
 * Fixed texts of the client: the line shown under the cover while the game starts, and the
 * results of learning a skill.
 */
public final class GameTextData
{
    /**
     * One is picked at random for the cover, so the list must not be empty. The one line is the
     * close of FeastOfWar's welcome text.
     */
    public static final String[] helpTexts = new String[] {
        "\u042f\u0440\u043e\u0441\u0442\u044c \u0438 \u0423\u0434\u0430\u0447\u0430!"
    };
    /**
     * The same list as the other version's SkillTrainForm.messages.
     */
    public static final String[] resultMessages = new String[] {
        "\u0264\u0421\u043b\u0430\u0432\u0430 \u0438 \u0423\u0434\u0430\u0447\u0430!!!",
        "\u0423\u043c\u0435\u043d\u0438\u0435 \u0438\u0437\u0443\u0447\u0435\u043d\u043e!",
        "\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u0431\u0430\u043b\u043b\u043e\u0432!",
        "\u041d\u0435\u0442 \u0440\u0435\u043a\u0440\u0443\u0442\u043e\u0432!",
        "\u0422\u0432\u043e\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u043c\u0430\u043b!"
    };
}
