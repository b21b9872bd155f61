package ch.so.agi.gretl.tooling.edit;

import java.util.Optional;

/// A plan, or no plan and the refusal that explains why.
public record EditPlanningResult(Optional<EditPlan> plan, EditCapability capability) {}
