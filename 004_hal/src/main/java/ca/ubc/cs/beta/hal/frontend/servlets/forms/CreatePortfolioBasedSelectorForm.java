package ca.ubc.cs.beta.hal.frontend.servlets.forms;

/**
 * The form of a portfolio-based selector: built like an experiment on several algorithms (the
 * portfolio), with a procedure of the PortfolioBasedSelector kind.
 */
public class CreatePortfolioBasedSelectorForm extends CreateMultipleAlgorithmAnalysisForm {

	public CreatePortfolioBasedSelectorForm() {
		prefix = "createPortfolioBasedSelector";
		compatibilityFilter = "PortfolioBasedSelector";
		title = "Build a portfolio-based algorithm selector";
	}
}
