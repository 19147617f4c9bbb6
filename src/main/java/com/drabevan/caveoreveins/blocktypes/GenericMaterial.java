package com.drabevan.caveoreveins.blocktypes;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.util.BlockVector;

/*
 * A material that can be placed: a plain material, or a structure of materials defined in the definitions file.
 * Materials are equal when their names are
 */
public class GenericMaterial
{
	private String _name;
	private Material _material;
	private LinkedHashMap<BlockVector, GenericMaterial> _layout;

	public GenericMaterial(Material material)
	{
		_name = material.name();
		_material = material;
	}

	/*
	 * A structure when the definitions hold the name (<NAME>.layout.<MATERIAL>: ["x,y,z", ...], offsets from where
	 * it is placed), else a plain material
	 */
	public GenericMaterial(String name, ConfigurationSection definitions)
	{
		_name = name;
		ConfigurationSection layout = definitions != null ? definitions.getConfigurationSection(name + ".layout") : null;
		if (layout == null)
		{
			_material = Material.valueOf(name);
			return;
		}

		_layout = new LinkedHashMap<BlockVector, GenericMaterial>();
		for (String materialName : layout.getKeys(false))
		{
			for (String offset : layout.getStringList(materialName))
			{
				String[] coordinates = offset.split(",");
				_layout.put(new BlockVector(Integer.parseInt(coordinates[0].trim()), Integer.parseInt(coordinates[1].trim()),
						Integer.parseInt(coordinates[2].trim())), new GenericMaterial(Material.valueOf(materialName)));
			}
		}
	}

	/*
	 * The plain material, null for a structure
	 */
	public Material getMaterial()
	{
		return _material;
	}

	/*
	 * The structure's materials by their offsets, null for a plain material
	 */
	public Map<BlockVector, GenericMaterial> getLayout()
	{
		return _layout;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof GenericMaterial && _name.equals(((GenericMaterial) o)._name);
	}

	@Override
	public int hashCode()
	{
		return _name.hashCode();
	}

	@Override
	public String toString()
	{
		return _name;
	}
}
