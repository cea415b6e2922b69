/*
 * Demonstrates building a small metainforesource directly and then generating an instance
 * inforesource from it. The generation steps check the cardinalities declared on the meta
 * relations. After bootstrapping test storage, the direct generators declare an axiom with
 * relations to nonterminal a and integer sort c, and a relation from a to string sort b. Each copy
 * or value is then generated under those relations. Two deliberate violations are caught and
 * reported. Storage is always unbootstrapped in finally.
 */
package ru.taldelin.iacp.is.iacpaas.examples;

import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IMetaInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IConceptDirectGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IInforesourceDirectGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IRelationDirectGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateException;

public class InforesourceGeneratorExample
{
	public static void main(String[] args) 
	{
		try
		{
			try
			{
				StorageBootstrapper.bootstrap("InforesourceGeneratorExample", StorageBootstrapper.TESTING_OPTIONS);
				IacpaasToolbox it = IacpaasToolboxImpl.get();
				StorageFacet sf = it.storage();
				IInforesourceDirectGenerator tdg = sf.createInforesourceDirect("ТестовыйМетаинфоресурс", sf.getInitialInforesource());
				IConceptDirectGenerator ax = tdg.getAxiomDirectGenerator();
				IConceptDirectGenerator a = tdg.createNonterminal("a");
				IConceptDirectGenerator b = tdg.createTerminalSort("b", ValueType.STRING);
				IConceptDirectGenerator c = tdg.createTerminalSort("c", ValueType.INTEGER);
				// The axToA relation is kept so that one of the copies below can name its meta
				// element through this relation.
				IRelationDirectGenerator axToA = ax.relateTo(a, RelationSpecifierType.NOT_EMPTY_SET);
				// EXACTLY_ONE here is what makes the second value under c fail further down.
				ax.relateTo(c, RelationSpecifierType.EXACTLY_ONE);
				a.relateTo(b, RelationSpecifierType.EXACTLY_ONE);
				
				
				IMetaInforesourceGenerator mtg = sf.getInforesource("ТестовыйМетаинфоресурс").getGeneratorByMeta();
				IInforesourceGenerator tg = mtg.generate("ТестовыйСгенерированныйИнфоресурс");
				IConceptGenerator gax = tg.generateFromAxiom();
				// Three equivalent ways to choose meta element a: by name, by its concept
				// generator and by the relation to it. NOT_EMPTY_SET permits all three copies.
				IConceptGenerator ga1 = gax.generateCopy("a");
				IConceptGenerator ga2 = gax.generateCopy(a);
				IConceptGenerator ga3 = gax.generateCopy(axToA);
				IConceptGenerator gc = gax.generateWithValue("c", 12345);
				try
				{
					// gc has already used the EXACTLY_ONE relation to c, so a second value is
					// expected to raise StorageGenerateException.
					gax.generateWithValue(c, 6789);
				}
				catch(StorageGenerateException ex)
				{
					System.out.println("Ups! нельзя больше порождать по заданному метаотношению");
				}
				IConceptGenerator gb1 = ga1.generateWithValue("b", "abc");
				ga2.generateLink("b", gb1);
				try
				{
					// ga2 already has its single b link to gb1, so the catch handles the expected
					// refusal of another.
					ga2.generateLink("b", gc);
				}
				catch(StorageGenerateException ex)
				{
					System.out.println("Ups! нельзя больше связывать по заданному метаотношению");
				}
				// ga3 has no b link yet, so this call is left outside a try.
				ga3.generateLink("b", gc);
			}
			finally
			{
				// Runs even when generation throws. Because it sits inside the outer try, a
				// StorageException from unbootstrapping is also caught and printed.
				StorageBootstrapper.unBootstrap();
			}
		}	
		catch (StorageException e) 
		{
			e.printStackTrace();
		}
	}
}
