/*
 * Walks the script-level statements of a parsed Groovy module and throws Limit once nodes are
 * nested too deeply or the run is cancelled. Every overridden visit method goes through bounded,
 * which checks the cancellation token and refuses the node if the shared depth counter has already
 * reached maximum. Otherwise it raises the counter while the inherited library traversal visits
 * the node's children. All visits share the single mutable depth field, so one guard serves one
 * walk on one thread at a time. Each level is released in a finally block, so the counter is back
 * at its starting value after check returns or throws.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.CancellationToken;

import java.util.List;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.ArrayExpression;
import org.codehaus.groovy.ast.expr.AttributeExpression;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.BitwiseNegationExpression;
import org.codehaus.groovy.ast.expr.BooleanExpression;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ClosureListExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.ElvisOperatorExpression;
import org.codehaus.groovy.ast.expr.EmptyExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.FieldExpression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.LambdaExpression;
import org.codehaus.groovy.ast.expr.ListExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.MethodPointerExpression;
import org.codehaus.groovy.ast.expr.MethodReferenceExpression;
import org.codehaus.groovy.ast.expr.NotExpression;
import org.codehaus.groovy.ast.expr.PostfixExpression;
import org.codehaus.groovy.ast.expr.PrefixExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.RangeExpression;
import org.codehaus.groovy.ast.expr.SpreadExpression;
import org.codehaus.groovy.ast.expr.SpreadMapExpression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.ast.expr.SwitchExpression;
import org.codehaus.groovy.ast.expr.TernaryExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.UnaryMinusExpression;
import org.codehaus.groovy.ast.expr.UnaryPlusExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.AssertStatement;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.BreakStatement;
import org.codehaus.groovy.ast.stmt.CaseStatement;
import org.codehaus.groovy.ast.stmt.CatchStatement;
import org.codehaus.groovy.ast.stmt.ContinueStatement;
import org.codehaus.groovy.ast.stmt.DoWhileStatement;
import org.codehaus.groovy.ast.stmt.EmptyStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.ast.stmt.IfStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.ast.stmt.SwitchStatement;
import org.codehaus.groovy.ast.stmt.SynchronizedStatement;
import org.codehaus.groovy.ast.stmt.ThrowStatement;
import org.codehaus.groovy.ast.stmt.TryCatchStatement;
import org.codehaus.groovy.ast.stmt.WhileStatement;
import org.codehaus.groovy.ast.stmt.YieldStatement;
import org.codehaus.groovy.classgen.BytecodeExpression;

/**
 * Children are still reached by the inherited CodeVisitorSupport traversal; each override only
 * wraps that traversal in one depth level.
 */
final class SyntaxDepthGuard extends CodeVisitorSupport {
  /**
   * Thrown out of the walk when the budget is hit, with node set to the node that was refused. It
   * unwinds through every open bounded call to the caller of check.
   */
  static final class Limit extends RuntimeException {
    private static final long serialVersionUID = 1;
    /**
     * Transient so that serializing the exception does not try to serialize the AST node; a
     * deserialized Limit carries a null node.
     */
    final transient ASTNode node;

    Limit(ASTNode node) {
      // No cause, suppression off and stack trace writing off, so throwing it from deep recursion
      // does not capture a stack and the exception carries only its message and node.
      super("Converted syntax exceeds depth budget", null, false, false);
      this.node = node;
    }
  }

  /**
   * Number of nodes that may be open at once on one path; with maximum 0 even the root block is
   * refused.
   */
  private final int maximum;
  private final CancellationToken cancellation;
  /**
   * Count of nodes currently entered between the root and the node being visited; it starts at 0.
   */
  private int depth;

  SyntaxDepthGuard(int maximum, CancellationToken cancellation) {
    this.maximum = maximum;
    this.cancellation = cancellation;
  }

  /**
   * Only the module's top-level statement block is walked, and entering it takes level one. A
   * Limit, or whatever cancellation.check throws, propagates out of here unchanged.
   */
  void check(ModuleNode module) {
    module.getStatementBlock().visit(this);
  }

  private void bounded(ASTNode node, Runnable traversal) {
    // Cancellation is checked at every node and before the depth test, so a cancelled run stops
    // even on a shallow tree.
    cancellation.check();
    // Example with maximum 3: the root block moves depth from 0 to 1, a child from 1 to 2 and a
    // grandchild from 2 to 3. The next nested node sees 3 >= 3 and throws before incrementing, so
    // depth never exceeds maximum.
    if (depth >= maximum) throw new Limit(node);
    depth++;
    try {
      traversal.run();
    } finally {
      depth--;
    }
  }

  /**
   * Statements and expressions each take one level, so the budget counts AST nodes along a path,
   * not just nested blocks.
   */
  @Override
  public void visitBlockStatement(BlockStatement node) {
    bounded(node, () -> super.visitBlockStatement(node));
  }

  @Override
  public void visitForLoop(ForStatement node) {
    bounded(node, () -> super.visitForLoop(node));
  }

  @Override
  public void visitWhileLoop(WhileStatement node) {
    bounded(node, () -> super.visitWhileLoop(node));
  }

  @Override
  public void visitDoWhileLoop(DoWhileStatement node) {
    bounded(node, () -> super.visitDoWhileLoop(node));
  }

  @Override
  public void visitIfElse(IfStatement node) {
    bounded(node, () -> super.visitIfElse(node));
  }

  /**
   * An expression statement and the expression it holds are separate levels, so a single top-level
   * call already uses several.
   */
  @Override
  public void visitExpressionStatement(ExpressionStatement node) {
    bounded(node, () -> super.visitExpressionStatement(node));
  }

  @Override
  public void visitReturnStatement(ReturnStatement node) {
    bounded(node, () -> super.visitReturnStatement(node));
  }

  @Override
  public void visitAssertStatement(AssertStatement node) {
    bounded(node, () -> super.visitAssertStatement(node));
  }

  @Override
  public void visitTryCatchFinally(TryCatchStatement node) {
    bounded(node, () -> super.visitTryCatchFinally(node));
  }

  @Override
  public void visitCatchStatement(CatchStatement node) {
    bounded(node, () -> super.visitCatchStatement(node));
  }

  @Override
  public void visitSwitch(SwitchStatement node) {
    bounded(node, () -> super.visitSwitch(node));
  }

  @Override
  public void visitCaseStatement(CaseStatement node) {
    bounded(node, () -> super.visitCaseStatement(node));
  }

  /**
   * Leaves such as break also take a level, so a leaf at exactly the limit is refused even though
   * it has no children.
   */
  @Override
  public void visitBreakStatement(BreakStatement node) {
    bounded(node, () -> super.visitBreakStatement(node));
  }

  @Override
  public void visitContinueStatement(ContinueStatement node) {
    bounded(node, () -> super.visitContinueStatement(node));
  }

  @Override
  public void visitSynchronizedStatement(SynchronizedStatement node) {
    bounded(node, () -> super.visitSynchronizedStatement(node));
  }

  @Override
  public void visitThrowStatement(ThrowStatement node) {
    bounded(node, () -> super.visitThrowStatement(node));
  }

  @Override
  public void visitEmptyStatement(EmptyStatement node) {
    bounded(node, () -> super.visitEmptyStatement(node));
  }

  @Override
  public void visitYieldStatement(YieldStatement node) {
    bounded(node, () -> super.visitYieldStatement(node));
  }

  @Override
  public void visitMethodCallExpression(MethodCallExpression node) {
    bounded(node, () -> super.visitMethodCallExpression(node));
  }

  @Override
  public void visitStaticMethodCallExpression(StaticMethodCallExpression node) {
    bounded(node, () -> super.visitStaticMethodCallExpression(node));
  }

  @Override
  public void visitConstructorCallExpression(ConstructorCallExpression node) {
    bounded(node, () -> super.visitConstructorCallExpression(node));
  }

  @Override
  public void visitBinaryExpression(BinaryExpression node) {
    bounded(node, () -> super.visitBinaryExpression(node));
  }

  @Override
  public void visitTernaryExpression(TernaryExpression node) {
    bounded(node, () -> super.visitTernaryExpression(node));
  }

  @Override
  public void visitSwitchExpression(SwitchExpression node) {
    bounded(node, () -> super.visitSwitchExpression(node));
  }

  @Override
  public void visitShortTernaryExpression(ElvisOperatorExpression node) {
    bounded(node, () -> super.visitShortTernaryExpression(node));
  }

  @Override
  public void visitPostfixExpression(PostfixExpression node) {
    bounded(node, () -> super.visitPostfixExpression(node));
  }

  @Override
  public void visitPrefixExpression(PrefixExpression node) {
    bounded(node, () -> super.visitPrefixExpression(node));
  }

  @Override
  public void visitBooleanExpression(BooleanExpression node) {
    bounded(node, () -> super.visitBooleanExpression(node));
  }

  @Override
  public void visitNotExpression(NotExpression node) {
    bounded(node, () -> super.visitNotExpression(node));
  }

  /**
   * Closure bodies add to the same counter as the statements around them, so closures nested
   * inside calls are bounded together with ordinary blocks.
   */
  @Override
  public void visitClosureExpression(ClosureExpression node) {
    bounded(node, () -> super.visitClosureExpression(node));
  }

  @Override
  public void visitLambdaExpression(LambdaExpression node) {
    bounded(node, () -> super.visitLambdaExpression(node));
  }

  @Override
  public void visitTupleExpression(TupleExpression node) {
    bounded(node, () -> super.visitTupleExpression(node));
  }

  @Override
  public void visitListExpression(ListExpression node) {
    bounded(node, () -> super.visitListExpression(node));
  }

  @Override
  public void visitArrayExpression(ArrayExpression node) {
    bounded(node, () -> super.visitArrayExpression(node));
  }

  @Override
  public void visitMapExpression(MapExpression node) {
    bounded(node, () -> super.visitMapExpression(node));
  }

  @Override
  public void visitMapEntryExpression(MapEntryExpression node) {
    bounded(node, () -> super.visitMapEntryExpression(node));
  }

  @Override
  public void visitRangeExpression(RangeExpression node) {
    bounded(node, () -> super.visitRangeExpression(node));
  }

  @Override
  public void visitSpreadExpression(SpreadExpression node) {
    bounded(node, () -> super.visitSpreadExpression(node));
  }

  @Override
  public void visitSpreadMapExpression(SpreadMapExpression node) {
    bounded(node, () -> super.visitSpreadMapExpression(node));
  }

  @Override
  public void visitMethodPointerExpression(MethodPointerExpression node) {
    bounded(node, () -> super.visitMethodPointerExpression(node));
  }

  @Override
  public void visitMethodReferenceExpression(MethodReferenceExpression node) {
    bounded(node, () -> super.visitMethodReferenceExpression(node));
  }

  @Override
  public void visitUnaryMinusExpression(UnaryMinusExpression node) {
    bounded(node, () -> super.visitUnaryMinusExpression(node));
  }

  @Override
  public void visitUnaryPlusExpression(UnaryPlusExpression node) {
    bounded(node, () -> super.visitUnaryPlusExpression(node));
  }

  @Override
  public void visitBitwiseNegationExpression(BitwiseNegationExpression node) {
    bounded(node, () -> super.visitBitwiseNegationExpression(node));
  }

  @Override
  public void visitCastExpression(CastExpression node) {
    bounded(node, () -> super.visitCastExpression(node));
  }

  /**
   * Constants, variables and other leaf expressions pass through bounded too, which is where most
   * cancellation checks happen on wide trees.
   */
  @Override
  public void visitConstantExpression(ConstantExpression node) {
    bounded(node, () -> super.visitConstantExpression(node));
  }

  @Override
  public void visitClassExpression(ClassExpression node) {
    bounded(node, () -> super.visitClassExpression(node));
  }

  @Override
  public void visitVariableExpression(VariableExpression node) {
    bounded(node, () -> super.visitVariableExpression(node));
  }

  @Override
  public void visitDeclarationExpression(DeclarationExpression node) {
    bounded(node, () -> super.visitDeclarationExpression(node));
  }

  @Override
  public void visitPropertyExpression(PropertyExpression node) {
    bounded(node, () -> super.visitPropertyExpression(node));
  }

  @Override
  public void visitAttributeExpression(AttributeExpression node) {
    bounded(node, () -> super.visitAttributeExpression(node));
  }

  @Override
  public void visitFieldExpression(FieldExpression node) {
    bounded(node, () -> super.visitFieldExpression(node));
  }

  @Override
  public void visitGStringExpression(GStringExpression node) {
    bounded(node, () -> super.visitGStringExpression(node));
  }

  @Override
  public void visitArgumentlistExpression(ArgumentListExpression node) {
    bounded(node, () -> super.visitArgumentlistExpression(node));
  }

  @Override
  public void visitClosureListExpression(ClosureListExpression node) {
    bounded(node, () -> super.visitClosureListExpression(node));
  }

  /**
   * Placeholder nodes such as bytecode and empty expressions still occupy a level and check
   * cancellation.
   */
  @Override
  public void visitBytecodeExpression(BytecodeExpression node) {
    bounded(node, () -> super.visitBytecodeExpression(node));
  }

  @Override
  public void visitEmptyExpression(EmptyExpression node) {
    bounded(node, () -> super.visitEmptyExpression(node));
  }

  /**
   * The generic entry points take a level of their own. A node that comes in here and is then
   * passed on to one of the typed overrides above counts once here and once there.
   */
  @Override
  public void visit(Statement node) {
    bounded(node, () -> super.visit(node));
  }

  @Override
  public void visit(Expression node) {
    bounded(node, () -> super.visit(node));
  }

  /**
   * Lists of sibling expressions add no level of their own; each element is bounded separately by
   * visit. Cancellation is still checked once up front, so an empty or absent list (an array
   * initializer has no size expressions) can still stop a cancelled run.
   */
  public void visitListOfExpressions(List<? extends Expression> nodes) {
    cancellation.check();
    // Each element goes through visit(Expression), so list elements also pay that generic level
    // before any typed one.
    if (nodes != null) for (Expression node : nodes) visit(node);
  }
}
